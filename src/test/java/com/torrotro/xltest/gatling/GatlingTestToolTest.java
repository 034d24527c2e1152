/*
 * Tests how the Gatling tool finds and imports report folders. findImportables searches from a
 * folder using the tool's default search pattern. The bundled resource folder yields a single
 * report. Its import sends a start event that carries the simulation name and times read from the
 * log, then a performance result with request counts, response time, percentiles and groups, then
 * an event with a duration. A simulation log in another form makes findImportables itself throw
 * MalformedInputException.
 */
package com.torrotro.xltest.gatling;

import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.Importable;
import com.torrotro.xltest.domain.MalformedInputException;
import com.torrotro.xltest.utils.glob.FileMatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class GatlingTestToolTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final GatlingTestTool tool = new GatlingTestTool();
    private final List<Event> events = new ArrayList<Event>();
    private final EventHandler handler = new EventHandler() {
        @Override
        public void onReceive(Event event) {
            events.add(event);
        }
    };

    @Test
    public void importsAReportFolderWithTheTimesOfItsSimulationLog() throws Exception {
        File results = new File(Resources.getResource("results/gatling").toURI());

        List<Importable> importables = tool.findImportables(LocalFile.valueOf(results), new FileMatcher(tool.getDefaultSearchPattern()));
        assertEquals(1, importables.size());
        importables.get(0).doImport(UUID.randomUUID(), handler);

        // The first event's last-modified time and simulation name come from the report's
        // simulation log.
        assertEquals(1430145785398L, events.get(0).getLastModified());
        assertEquals("computerdatabase.BasicSimulation", events.get(0).getSimulationName());
        Event result = events.get(1);
        assertEquals(1L, result.getTotalNumberOfNotOkRequests());
        assertEquals(205L, result.getMeanResponseTime());
        // The cast makes assertEquals compare objects, so the stored value must be the Integer
        // 100.
        assertEquals((Object) 100, result.get("percentiles1.ok"));
        // The explicit String type argument lets get return its value as a String for the
        // comparison.
        assertEquals("failed", result.<String>get("group4.name"));
        assertEquals(2602, events.get(2).getDuration());
    }

    @Test
    public void aSimulationLogOfAnotherFormIsMalformedInput() throws Exception {
        // The log sits in a subfolder "report" and holds one line that is not in the form the tool
        // expects.
        Files.write("2014-11-20 simulation started\n".getBytes(), new File(folder.newFolder("report"), "simulation.log"));
        try {
            // The malformed log is found while searching, so the exception comes from
            // findImportables before any import starts.
            tool.findImportables(LocalFile.valueOf(folder.getRoot()), new FileMatcher(tool.getDefaultSearchPattern()));
            fail();
        } catch (MalformedInputException expected) {
        }
    }
}
