/*
 * Read-only view of one test run: its identifiers, specification name, start and finish times,
 * qualification outcome and failure reason, its events (all or filtered), its parameters and its
 * duration.
 */
package com.torrotro.xltest.domain;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Interface to access the information of a test run.
 */
public interface TestRun {

    UUID getTestRunId();

    String getId();

    String getTestSpecificationName();

    boolean isFinished();

    Date getStartTime();

    Date getFinishedTime();

    boolean getQualificationResult();

    String getFailureReason();

    List<Event> getEvents();

    List<Event> getEvents(Map<String, Object> filters);

    boolean hasParameter(String key);

    Object getParameter(String key);

    Map<String, Object> getParameters();

    int getDuration();
}
