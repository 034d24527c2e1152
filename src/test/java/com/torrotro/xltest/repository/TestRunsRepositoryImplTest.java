package com.torrotro.xltest.repository;

import com.google.common.collect.ImmutableMap;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.domain.TestRunImpl;
import com.torrotro.xltest.service.EventRepository;
import com.torrotro.xltest.service.EventStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static com.torrotro.xltest.domain.Event.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Three runs of "spec": run1 executed and passed, run2 imported and failed on login, run3 executed
 * and failed on login again; run4 belongs to "other".
 */
public class TestRunsRepositoryImplTest {

    private static final long T = 1400000000000L;
    private static final long NOW = System.currentTimeMillis();

    @Rule
    public final EventStore store = new EventStore();

    private TestRunsRepositoryImpl testRuns;
    private final UUID run1 = UUID.randomUUID();
    private final UUID run2 = UUID.randomUUID();
    private final UUID run3 = UUID.randomUUID();
    private final UUID run4 = UUID.randomUUID();

    @Before
    public void storeRuns() {
        EventRepository events = store.events();
        testRuns = new TestRunsRepositoryImpl(events);

        events.insert(Arrays.asList(
                event(run1, "spec", "executionStarted", T, "host", "local"),
                event(run1, "spec", "functionalResult", T + 1, "name", "login", "result", "passed"),
                event(run1, "spec", "executionFinished", T + 2),
                event(run1, "spec", "qualificationComputed", T + 3, "qualification", true),
                event(run2, "spec", "importStarted", T + 100, "lastModified", T + 90),
                event(run2, "spec", "functionalResult", T + 101, "name", "login", "result", "failed"),
                event(run2, "spec", "importFinished", T + 105, "duration", 5),
                event(run2, "spec", "qualificationComputed", T + 106, "qualification", false, "failureReason", "login failed"),
                event(run4, "other", "executionStarted", T + 150),
                event(run3, "spec", "executionStarted", T + 200),
                event(run3, "spec", "functionalResult", T + 201, "name", "login", "result", "failed"),
                event(run3, "spec", "executionFinished", T + 202)));
        testRuns.refreshIndex();
    }

    private static Event event(UUID run, String spec, String type, long timestamp, Object... keyValues) {
        return new Event(run, type, props(props(keyValues), "testSpecification", spec, "timestamp", timestamp));
    }

    private static List<UUID> ids(List<TestRun> runs) {
        List<UUID> ids = new ArrayList<UUID>();
        for (TestRun run : runs) {
            ids.add(run.getTestRunId());
        }
        return ids;
    }

    @Test
    public void rebuildsARunFromItsEvents() {
        TestRunImpl imported = (TestRunImpl) testRuns.getTestRun(run2.toString());
        assertEquals("spec", imported.getTestSpecificationName());
        assertEquals(new Date(T + 90), imported.getStartTime());
        assertEquals(new Date(T + 105), imported.getFinishedTime());
        assertEquals(5, imported.getDuration());
        assertEquals(5, imported.getParameter("duration"));
        assertFalse(imported.getQualificationResult());
        assertEquals("login failed", imported.getFailureReason());

        TestRun executed = testRuns.getTestRun(run1);
        assertEquals(4, executed.getEvents().size());
        assertEquals("local", executed.getParameter("host"));
        assertTrue(executed.isFinished());
        assertEquals(2, executed.getDuration());
        assertTrue(executed.getQualificationResult());
    }

    @Test
    public void findsTheLatestRunOfASpecificationInAPeriod() {
        assertEquals(run2, testRuns.getLatestTestRun("spec", T, T + 150).getTestRunId());
        assertEquals(run3, testRuns.getLatestTestRun("spec", 0L).getTestRunId());
        assertEquals(null, testRuns.getLatestTestRun("spec", T + 300, NOW));
    }

    @Test
    public void listsTheRunsBetweenTwoTimesNewestFirst() {
        assertEquals(Arrays.asList(run3, run2, run1), ids(testRuns.getTestRunsBetween("spec", NOW, 0)));
        assertEquals(Arrays.asList(run2, run1), ids(testRuns.getTestRunsBetween("spec", T, T + 150)));
        assertEquals(Arrays.asList(run4), ids(testRuns.getTestRuns(ImmutableMap.of("testSpecification", "other"), 0, NOW)));
    }

    @Test
    public void listsPreviousAndLaterRuns() {
        TestRun first = testRuns.getTestRun(run1);
        TestRun last = testRuns.getTestRun(run3);
        assertEquals(Arrays.asList(run2, run1), ids(testRuns.getPreviousRuns(last, 5)));
        assertEquals(Arrays.asList(run3), ids(testRuns.getPreviousRuns("spec", 1)));
        assertEquals(Arrays.asList(run2, run3), ids(testRuns.getLaterRuns(first, 5)));
    }

    @Test
    public void findsTheEventsBetweenTwoTimes() {
        List<Event> results = testRuns.getEventsBetween(T, T + 150, ImmutableMap.<String, Object>of("type", "functionalResult"));
        assertEquals(Arrays.asList("passed", "failed"), Arrays.asList(results.get(0).get("result"), results.get(1).get("result")));
        assertEquals(2, results.size());
    }

    @Test
    public void findsTheLatestEventsOfATypeARunAndWithProperties() {
        assertEquals(run3, testRuns.getLatestEventOfType("spec", "executionStarted", 0, NOW).getTestRunId());
        assertEquals(run1, testRuns.getLatestEventOfTypeAndRunId("spec", "executionStarted", run1, 0, NOW).getTestRunId());
        assertEquals(run2, testRuns.getLatestEventWithProperties(ImmutableMap.of("testSpecification", "spec")).getTestRunId());
    }

    @Test
    public void reportsTheResultsThatChangedSinceThePreviousRun() {
        List<Event> changedInRun2 = testRuns.getResultEventsThatChangedFromLastRun(testRuns.getTestRun(run2));
        assertEquals(1, changedInRun2.size());
        assertEquals(run2, changedInRun2.get(0).getTestRunId());
        assertEquals(Collections.<Event>emptyList(), testRuns.getResultEventsThatChangedFromLastRun(testRuns.getTestRun(run3)));
    }

    @Test
    public void groupsTheEventsOfRunsNewestOnTop() {
        List<TestRun> runs = Arrays.asList(testRuns.getTestRun(run1), testRuns.getTestRun(run2), testRuns.getTestRun(run3));
        Map<String, List<Event>> byName = testRuns.getEventsFromRunsAsMapGroupedBy("name", runs, "type:functionalResult");
        List<UUID> order = new ArrayList<UUID>();
        for (Event event : byName.get("login")) {
            order.add(event.getTestRunId());
        }
        assertEquals(Arrays.asList(run3, run2, run1), order);
    }
}
