/*
 * Deprecated lookup of events for one run, or across runs between two numeric bounds, with
 * optional untyped filters.
 */
package com.torrotro.xltest.domain;

import java.util.List;
import java.util.Map;
import java.util.UUID;

@Deprecated
public interface TestRunEventsRetrievable {

    public List<Event> getEventsOfRun(UUID testRunId);

    public List<Event> getEventsOfRun(UUID testRunId, Map filters);

    public List<Event> getEventsBetween(long from, long until, Map filters);

}
