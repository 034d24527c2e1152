/*
 * Declares lookups of test runs and events by id, test type, time window or parameter maps, along
 * with an index refresh; the storage behind them and the order of returned lists are left to
 * implementations.
 */
package com.torrotro.xlt.plugin.api.testrun;

import java.util.List;
import java.util.Map;

public interface TestRunsRepository {
    TestRun getTestRun(String testRunId);
    /**
     * The overload below takes only the lower bound notBefore.
     */
    TestRun getLatestTestRun(String testType, long notBefore, long notAfter);
    TestRun getLatestTestRun(String testType, long notBefore);
    List<TestRun> getPreviousTestRuns(TestRun testRun, int count);
    List<TestRun> getLaterTestRuns(TestRun testRun, int count);
    List<TestRun> getTestRunsBetween(String testType, long begin, long end);
    List<TestRun> getTestRuns(Map<String, Object> params, long begin, long end);
    Event getLatestEventOfType(String eventType, String eventClient, long notBefore, long notAfter);
    List<Event> getEventsBetween(long begin, long end, Map<String, Object> params);
    List<Event> getEventsForTestRun(TestRun testRun, Map<String,Object> params);
    @Deprecated
    List<Event> getResultEventsThatChangedFromLastRun(TestRun testRun);
    void refreshIndex();
}
