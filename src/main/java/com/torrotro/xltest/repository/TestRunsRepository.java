package com.torrotro.xltest.repository;

import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.TestRun;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Repository which queries the historical test runs
 */
public interface TestRunsRepository {

    /**
     * Two lookups, one by String id and one by UUID, matching TestRun.getId and
     * TestRun.getTestRunId.
     */
    TestRun getTestRun(String testRunId);

    TestRun getTestRun(UUID testRunId);

    /**
     * Get the latest run of the specified specification name in the given time range
     */
    public TestRun getLatestTestRun(String testSpecificationName, long from, long to);

    /**
     * Get the latest run of the specified specification name up to the given time
     */
    public TestRun getLatestTestRun(String testSpecificationName, long to);

    /**
     * from and to bound the range, as in getLatestTestRun; the two getLatestTestRun overloads
     * differ only in whether a lower bound is given.
     */
    public List<TestRun> getTestRunsBetween(String testSpecificationName, long from, long to);

    /**
     * The filter is a raw Map, so key and value types are not checked at compile time.
     */
    public List<TestRun> getTestRuns(Map filter, long from, long to);

    /**
     * Return the test runs before the specified one with a finished time before the specified one
     */
    public List<TestRun> getPreviousRuns(TestRun testRun, int count);

    /**
     * Return a number of test runs in the past for the specified test specification name
     */
    public List<TestRun> getPreviousRuns(String testSpecificationName, int count);

    /**
     * Return a number of test runs in the future for the specified test run
     */
    public List<TestRun> getLaterRuns(TestRun testRun, int count);

    public Event getLatestEventOfType(String testSpecificationName, String type, long from, long to);

    /**
     * Like getLatestEventOfType, but restricted to the run with the given UUID.
     */
    Event getLatestEventOfTypeAndRunId(String testSpecificationName, String eventType, UUID runId, long from, long to);

    Event getLatestEventWithProperties(Map<String, String> propertyFilters);

    List<Event> getEventsBetween(long from, long to, Map<String, Object> propertyFilters);

    public List<Event> getResultEventsThatChangedFromLastRun(TestRun testRun);

    void refreshIndex();
}
