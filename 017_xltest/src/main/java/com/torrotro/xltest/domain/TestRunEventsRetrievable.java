package com.torrotro.xltest.domain;

import java.util.List;
import java.util.Map;

/**
 * <p/>
 * Interface for classes in which events of some test run may be persisted
 */
public interface TestRunEventsRetrievable {
    /**
     * Returns all persisted events of the given run.
     */
    List<Event> getEventsOfRun(TestRunId id);
    List<Event> getEventsOfRun(TestRunId id, Map queryParams);
    /**
     * Timestamps bound the window; the run is not a parameter.
     */
    public List<Event> getEventsBetween(long minTimestamp, long maxTimestamp, Map queryParams);
}
