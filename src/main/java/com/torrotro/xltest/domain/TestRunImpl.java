/*
 * Reconstructs a test run from its list of events. The events constructor takes the run id from
 * the first event and picks the first event of each lifecycle type. From these it derives the
 * specification name, start and finish times, duration, qualification and parameters; the start
 * must come from an execution or import start event, or construction fails. Afterwards the object
 * answers queries: it filters its events by property values and reports a run state from the
 * presence of execution start and finish events.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRunImpl implements TestRun {

    private static final Logger LOG = LoggerFactory.getLogger(TestRunImpl.class);
    // Event properties that are not copied into the test run parameters.
    private static final Set<String> standardProps = new HashSet<String>(Arrays.asList("timestamp", "testSpecification", "runId", "type"));

    private final List<Event> events;
    private final UUID testRunId;
    private String testSpecificationName;
    private Date startTime;
    private Date finishedTime;
    private boolean qualificationResult;
    private String failureReason;
    private Map<String, Object> parameters;
    /**
     * A negative value means getDuration derives it from the start and finish times; it stays 0
     * when no finish event was used.
     */
    private int duration;

    public TestRunImpl(List<Event> events) {
        this.events = events;
        this.parameters = new HashMap<String, Object>();

        // An empty event list leaves the id null and, with no start event, createTestRun then
        // throws NoTestRunFoundException.
        this.testRunId = findTestRunId();

        Event executionStartedEvent = findEvent("executionStarted");
        Event importStartedEvent = findEvent("importStarted");
        Event importFinishedEvent = findEvent("importFinished");
        Event runFinishedEvent = findEvent("executionFinished");
        Event qualificationEvent = findEvent("qualificationComputed");
        createTestRun(executionStartedEvent, importStartedEvent, importFinishedEvent, runFinishedEvent, qualificationEvent);
    }

    /**
     * Builds an empty run with only an id; parameters stay null, which hasParameter guards
     * against.
     */
    public TestRunImpl(UUID uuid) {
        events = Collections.emptyList();
        testRunId = uuid;
    }

    private UUID findTestRunId() {
        return events.isEmpty() ? null : events.get(0).getTestRunId();
    }

    /**
     * Returns the first event of the given type in list order, or null.
     */
    private Event findEvent(String eventType) {
        for( Event ev : events ) {
            if( eventType.equals( ev.getType() ) ) {
                return ev;
            }
        }
        return null;
    }

    private void createTestRun(Event executionStartedEvent, Event importStartedEvent, Event importFinishedEvent, Event executionFinishedEvent, Event qualificationEvent) {
        if (executionStartedEvent != null) {
            LOG.debug("Creating testRun with runId {} from startEvent {}", testRunId, executionStartedEvent);
            setTestSpecificationName(executionStartedEvent.getRequired("testSpecification"));
            setStartTime(new Date(((Number) executionStartedEvent.getRequired("timestamp")).longValue()));
            updateParameters(executionStartedEvent);
        } else if (importStartedEvent != null) {
            LOG.debug("Creating testRun with runId {} from importStartedEvent {}", testRunId, importStartedEvent);
            setTestSpecificationName(importStartedEvent.getRequired("testSpecification"));
            setStartTime(new Date(((Number) importStartedEvent.getRequired("lastModified")).longValue()));
            updateParameters(importStartedEvent);
        } else {
            throw new NoTestRunFoundException("Can't populate TestRun from these executionStarted or importStarted events. Both could not be found");
        }
        // The import finish is preferred and supplies its own duration; an execution finish sets
        // duration to -1 so it is computed from the times. A finish event without a timestamp is
        // ignored, leaving the run unfinished.
        if (importFinishedEvent != null && importFinishedEvent.hasProperty("timestamp")) {
            setFinishedTime(importFinishedEvent.getTimestampAsDate());
            duration = importFinishedEvent.getDuration();
            updateParameters(importFinishedEvent);
        } else if (executionFinishedEvent != null && executionFinishedEvent.hasProperty("timestamp")) {
            setFinishedTime(executionFinishedEvent.getTimestampAsDate());
            duration = -1;
            updateParameters(executionFinishedEvent);
        }
        if (qualificationEvent != null) {
            // The qualification property must be present as a Boolean because it is unboxed; a
            // missing failureReason becomes the empty string.
            setQualificationResult((Boolean) qualificationEvent.get("qualification"));
            String failureReason = "";
            if (qualificationEvent.hasProperty("failureReason")) {
                failureReason = qualificationEvent.get("failureReason");
            }
            setFailureReason(failureReason);
        }
    }

    /**
     * Called for the start event first and the finish event after, so a key present in both keeps
     * the finish event's value.
     */
    private void updateParameters(Event event) {
        if (event != null) {
            for (String key : event.getProperties().keySet()) {
                if (!standardProps.contains(key)) {
                    parameters.put(key, event.get(key));
                }
            }
        }
    }

    @Override
    public UUID getTestRunId() {
        return testRunId;
    }

    @Override
    public String getId() {
        return testRunId.toString();
    }

    @Override
    public String getTestSpecificationName() {
        return testSpecificationName;
    }

    public void setTestSpecificationName(String testSpecificationName) {
        this.testSpecificationName = testSpecificationName;
    }

    @Override
    public Date getStartTime() {
        // Returns a copy so callers cannot change the stored time; the setter stores the given
        // Date as is.
        return startTime != null ? new Date(startTime.getTime()) : null;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public Date getFinishedTime() {
        return finishedTime != null ? new Date(finishedTime.getTime()) : null;
    }

    public void setFinishedTime(Date finishedTime) {
        this.finishedTime = finishedTime;
    }


    @Override
    public boolean isFinished() {
        return finishedTime != null;
    }

    @Override
    public boolean getQualificationResult() {
        return qualificationResult;
    }

    public void setQualificationResult(boolean qualificationResult) {
        this.qualificationResult = qualificationResult;
    }


    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    @Override
    public Map<String, Object> getParameters() {
        return parameters;
    }

    public int getDuration() {
        // For example, a start of 1000 ms and a finish of 4500 ms with duration -1 gives 3500; the
        // difference is narrowed to int.
        return duration < 0 ? (int) (finishedTime.getTime() - startTime.getTime()) : duration;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public boolean hasParameter(String parameterName) {
        return getParameters() != null && getParameters().containsKey(parameterName);
    }

    public Object getParameter(String parameterName) {
        return getParameters().get(parameterName);
    }

    @Override
    public List<Event> getEvents(Map<String, Object> queryParameters) {
        // Keeps events whose value for every query key equals the query value, compared with the
        // query value's equals; an empty query returns a copy of all events.
        final Set<Map.Entry<String, Object>> queryEntries = queryParameters.entrySet();
        return new ArrayList<Event>(Collections2.filter(events, new Predicate<Event>() {
            @Override
            public boolean apply(Event input) {
                for (Map.Entry<String, Object> entry : queryEntries) {
                    if(!entry.getValue().equals(input.get(entry.getKey()))){
                        return false;
                    }
                }
                return true;
            }
        }));
    }

    @Override
    public List<Event> getEvents() {
        return events;
    }

    private Event getFinishedEvent() {
        return findEvent("executionFinished");
    }

    public Event getStartedEvent() {
        return findEvent("executionStarted");
    }

    public long timeElapsed() {
        // Measured against the current wall clock, so it grows on each call.
        return new Date().getTime() - getStartTime().getTime();
    }

    /**
     * Only executionStarted and executionFinished count here, so a run built from import events
     * alone is reported as not running. Without a qualification event, qualificationResult stays
     * false, so a finished run reads as failed with a null reason.
     */
    public ExecutionResult getExecutionResult() {
        Event startedEvent = getStartedEvent();
        Event finishedEvent = getFinishedEvent();

        if (startedEvent != null && finishedEvent == null) {
            return ExecutionResult.running(timeElapsed());
        } else if (startedEvent != null && finishedEvent != null) {
            return qualificationResult ? ExecutionResult.finished() : ExecutionResult.failed(failureReason);
        }

        return ExecutionResult.notRunning();
    }
}
