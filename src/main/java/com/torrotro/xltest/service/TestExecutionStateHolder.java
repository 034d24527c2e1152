package com.torrotro.xltest.service;

import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.repository.TestRunsRepository;
import com.torrotro.xltest.utils.ExecutingTestRun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The latest run of each test specification that was executed, kept up to date from the events of
 * the run, so that its progress can be told. The members of a set run within the task of the set:
 * they have no task of their own.
 */
@Service
public class TestExecutionStateHolder {
    /** How many earlier runs give the duration that a run is expected to take. */
    private static final int PREVIOUS_RUNS = 5;

    private final TestRunsRepository testRunsRepository;
    private final Map<String, ExecutingTestRun> runs = new ConcurrentHashMap<String, ExecutingTestRun>();
    /** Members of a set that have been announced by childStarted and have not started yet. */
    private final Set<UUID> members = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());

    @Autowired
    public TestExecutionStateHolder(TestRunsRepository testRunsRepository) {
        this.testRunsRepository = testRunsRepository;
    }

    public ExecutingTestRun start(String testSpecificationName, UUID testRunId) {
        ExecutingTestRun run = new ExecutingTestRun(testSpecificationName, testRunId, null);
        run.setStartTime(new Date());
        run.setLastUpdateTime(run.getStartTime());
        run.setAveragePreviousDuration(getAverageDuration(testSpecificationName));
        runs.put(testSpecificationName, run);
        return run;
    }

    public void finish(UUID testRunId) {
        ExecutingTestRun run = find(testRunId);
        if (run != null) {
            run.setFinishedTime(new Date());
            run.setLastUpdateTime(run.getFinishedTime());
        }
    }

    public void remove(String testSpecificationName) {
        runs.remove(testSpecificationName);
    }

    /**
     * A member of a set starts with its executionStarted after childStarted of the set, and ends
     * with childFinished of the set. A set is qualified while all of its members so far are.
     */
    public void update(Event event) {
        ExecutingTestRun run = find(event.getTestRunId());
        if (run == null) {
            if (Event.EXECUTION_STARTED.equals(event.getType()) && members.remove(event.getTestRunId())) {
                start(event.getTestSpecification(), event.getTestRunId());
            }
            return;
        }
        if (Event.QUALIFICATION_COMPUTED.equals(event.getType())) {
            run.setQualificationResult(Boolean.TRUE.equals(event.get(Event.QUALIFICATION)));
            run.setFailureReason(event.<String>get(Event.FAILURE_REASON));
        } else if (Event.CHILD_STARTED.equals(event.getType())) {
            members.add(UUID.fromString(event.<String>get(Event.CHILD_RUN_ID)));
        } else if (Event.CHILD_FINISHED.equals(event.getType())) {
            ExecutingTestRun member = find(UUID.fromString(event.<String>get(Event.CHILD_RUN_ID)));
            if (member != null) {
                finish(member.getTestRunId());
                run.setQualificationResult(member.isQualificationResult() && run.getFailureReason() == null);
                if (!member.isQualificationResult()) {
                    run.setFailureReason(String.format("%s failed", member.getTestSpecificationName()));
                }
            }
        }
        run.setLastUpdateTime(new Date());
    }

    /**
     * The progress of the specifications that have a run, each measured against the longest
     * expected duration among them.
     */
    public List<ExecutionProgressEvent> getProgress(List<BaseTestSpecification> testSpecifications) {
        List<ExecutingTestRun> found = new ArrayList<ExecutingTestRun>();
        long longestAveragePreviousDuration = 0;
        for (BaseTestSpecification testSpecification : testSpecifications) {
            ExecutingTestRun run = runs.get(testSpecification.getName());
            if (run != null) {
                found.add(run);
                longestAveragePreviousDuration = Math.max(longestAveragePreviousDuration, run.getAveragePreviousDuration());
            }
        }
        List<ExecutionProgressEvent> progress = new ArrayList<ExecutionProgressEvent>();
        for (ExecutingTestRun run : found) {
            progress.add(run.getProgressEvent(longestAveragePreviousDuration));
        }
        return progress;
    }

    private ExecutingTestRun find(UUID testRunId) {
        for (ExecutingTestRun run : runs.values()) {
            if (run.getTestRunId().equals(testRunId)) {
                return run;
            }
        }
        return null;
    }

    /**
     * The mean duration of the latest finished executions, not counting imports; 0 when there
     * are none.
     */
    private long getAverageDuration(String testSpecificationName) {
        long total = 0;
        int count = 0;
        for (TestRun testRun : testRunsRepository.getPreviousRuns(testSpecificationName, PREVIOUS_RUNS)) {
            if (testRun.isFinished() && !testRun.getEvents(Event.props(Event.TYPE, Event.EXECUTION_STARTED)).isEmpty()) {
                total += testRun.getFinishedTime().getTime() - testRun.getStartTime().getTime();
                count++;
            }
        }
        return count == 0 ? 0 : total / count;
    }
}
