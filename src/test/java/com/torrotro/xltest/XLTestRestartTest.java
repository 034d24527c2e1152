/*
 * Starts the server twice on one temporary home folder to check that a restart keeps the stored
 * items and events and does not load the demo data again, and starts it once with demo loading
 * switched off. The home folder is a per-test rule, not a shared class rule, so each test gets an
 * empty home and must stop its own servers.
 */
package com.torrotro.xltest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class XLTestRestartTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void secondStartKeepsTheDataAndLoadsNoDemoDataAgain() throws Exception {
        TestServer first = new TestServer(home.getRoot());
        // The event count of the first start is kept so the second start can be compared with it;
        // loading the demo data again would raise it.
        long events = SpringContextHolder.getEventRepository().countAll();
        first.stop();

        TestServer second = new TestServer(home.getRoot());
        try {
            assertTrue(SpringContextHolder.getRepositoryService().exists("Configuration/Projects/demo"));
            assertEquals(events, SpringContextHolder.getEventRepository().countAll());
        } finally {
            second.stop();
        }
    }

    @Test
    public void demoDataCanBeSwitchedOff() throws Exception {
        // The extra name and value pair sets the demo loading property to false, so the folders
        // are still made but stay empty of demo items and events.
        TestServer server = new TestServer(home.getRoot(), SystemProperties.LOAD_DEMO_DATA, "false");
        try {
            assertTrue(SpringContextHolder.getRepositoryService().exists("Configuration/Projects"));
            assertFalse(SpringContextHolder.getRepositoryService().exists("Configuration/Projects/demo"));
            assertEquals(0, SpringContextHolder.getEventRepository().countAll());
        } finally {
            server.stop();
        }
    }
}
