/*
 * Stores a day of events for one run in an in-memory EventStore, reads them back through
 * TestRunsRepositoryImpl, and checks how DashboardCombinationCreator merges that day for the Shop
 * test sets and which nearby days hold jobs. Every event shares the run id and carries its
 * timestamp among its properties. refreshIndex is called after the insert and before the test
 * reads the run.
 */
package com.torrotro.xltest.bol;

import com.google.common.collect.ImmutableMap;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.repository.TestRunsRepositoryImpl;
import com.torrotro.xltest.service.EventRepository;
import com.torrotro.xltest.service.EventStore;

import java.util.Arrays;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static com.torrotro.xltest.domain.Event.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A day of FitNesse jobs under FrontPage.Shop: results of two test sets, a timed-out job of the
 * whole suite between them, and a successful job three days before.
 */
public class DashboardCombinationCreatorTest {

    /**
     * Start of a day in the default time zone; every event time is an offset in hours from it.
     */
    private static final long DAY = new DateTime(2015, 12, 15, 0, 0).getMillis();
    private static final long HOUR = 3600000L;

    @Rule
    public final EventStore store = new EventStore();

    private TestRunsRepositoryImpl testRuns;
    /**
     * One random run id for all events, new for each test.
     */
    private final UUID run = UUID.randomUUID();

    @Before
    public void storeEvents() {
        EventRepository events = store.events();
        testRuns = new TestRunsRepositoryImpl(events);
        // The last event lies three days before DAY, outside the run's day, so it can only show up
        // as the previous date that has a job.
        events.insert(Arrays.asList(
                event("executionStarted", DAY + 9 * HOUR, "testSpecification", "bol"),
                event("result", DAY + 10 * HOUR, "testset", "FrontPage.Shop.Search", "result", "pass"),
                event("jobStatus", DAY + 11 * HOUR, "testset", "FrontPage.Shop", "status", "finished", "reason", "timeout"),
                event("result", DAY + 12 * HOUR, "testset", "FrontPage.Shop.Login", "result", "pass"),
                event("result", DAY + 13 * HOUR, "testset", "FrontPage.Admin.Users", "result", "pass"),
                event("jobStatus", DAY - 3 * 24 * HOUR, "testset", "FrontPage.Shop", "status", "finished", "reason", "success")));
        testRuns.refreshIndex();
    }

    private Event event(String type, long timestamp, Object... keyValues) {
        // props is applied twice: once to build the given key-value pairs, then again to add the
        // timestamp to that result.
        return new Event(run, type, props(props(keyValues), "timestamp", timestamp));
    }

    @Test
    public void aggregatesTheDayOfARunAndFindsTheNearestDaysWithJobs() {
        TestRun testRun = testRuns.getTestRun(run);
        // Filtering on testset Shop keeps the FrontPage.Shop events but not FrontPage.Admin.Users.
        DashboardCombination combination = new DashboardCombinationCreator(testRuns).getDashboardCombination(testRun, ImmutableMap.of("testset", "Shop"), true);

        // The timeout after the Search result replaces it; the later Login result stays.
        assertEquals(2, combination.getEvents().size());
        assertEquals("timeout", combination.getEvents().get(0).get("reason"));
        assertEquals("FrontPage.Shop.Login", combination.getEvents().get(1).get("testset"));
        // getEvents with a type, key and value picks out the single timeout job.
        assertEquals(1, combination.getEvents("jobStatus", "reason", "timeout").size());
        // The previous day with a job is the success three days before DAY; no later day has one,
        // so the next date is null.
        assertEquals("2015-12-12", combination.getPreviousDate());
        assertNull(combination.getNextDate());
    }
}
