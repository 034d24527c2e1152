/*
 * Tracks one test run (its identity, timing, outcome and the Future of the work executing it) and
 * turns that state into ExecutionProgressEvent snapshots. getProgressEvent first asks
 * handleExceptions whether the finished task threw, and if so returns the event built from that
 * exception. Otherwise it estimates percentage and time left from startTime and the expected
 * duration passed in, then attaches getExecutionResult. The status comes only from startTime,
 * finishedTime and qualificationResult, so callers must keep these current through the setters
 * while the run progresses.
 */
package com.torrotro.xltest.utils;

import com.torrotro.xltest.domain.AlreadyImportedException;
import com.torrotro.xltest.domain.CannotRewriteHistoryException;
import com.torrotro.xltest.domain.ExecutionResult;
import com.torrotro.xltest.domain.ExecutionResult.ExecutionStatus;
import com.torrotro.xltest.domain.MalformedInputException;
import com.torrotro.xltest.domain.NothingToImportException;
import com.torrotro.xltest.service.ExecutionProgressEvent;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torrotro.xltest.domain.ExecutionResult.cannotRewriteHistory;
import static com.torrotro.xltest.domain.ExecutionResult.failed;
import static com.torrotro.xltest.domain.ExecutionResult.finished;
import static com.torrotro.xltest.domain.ExecutionResult.malformedInput;
import static com.torrotro.xltest.domain.ExecutionResult.noData;
import static com.torrotro.xltest.domain.ExecutionResult.notRunning;
import static com.torrotro.xltest.domain.ExecutionResult.running;
import static com.torrotro.xltest.domain.ExecutionResult.unknownError;

public class ExecutingTestRun {

    private static final Logger LOG = LoggerFactory.getLogger(ExecutingTestRun.class);
    private final UUID testRunId;
    private final String testSpecificationName;
    private Date startTime;
    private Date finishedTime;
    private String failureReason;
    private boolean qualificationResult;
    private long averagePreviousDuration;
    /**
     * Null when the run has no task of its own; isTestSpecificationSet reports exactly that case,
     * and handleExceptions then skips the task check.
     */
    private Future<String> task;
    private Date lastUpdateTime;


    public ExecutingTestRun(String testSpecificationName, UUID taskId, Future<String> theTask) {
        this.testSpecificationName = testSpecificationName;
        testRunId = taskId;
        this.task = theTask;
    }

    public boolean isTestSpecificationSet() {
        return task == null;
    }

    public UUID getTestRunId() {
        return testRunId;
    }

    public String getTestSpecificationName() {
        return testSpecificationName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getFinishedTime() {
        return finishedTime;
    }

    public void setFinishedTime(Date finishedTime) {
        this.finishedTime = finishedTime;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean isQualificationResult() {
        return qualificationResult;
    }

    public void setQualificationResult(boolean qualificationResult) {
        this.qualificationResult = qualificationResult;
    }

    /**
     * Milliseconds from startTime to the current clock; startTime must already be set, as it must
     * for getProgressEvent.
     */
    public long timeElapsed() {
        return new Date().getTime() - getStartTime().getTime();
    }

    public long getAveragePreviousDuration() {
        return averagePreviousDuration;
    }

    public void setAveragePreviousDuration(long averagePreviousDuration) {
        this.averagePreviousDuration = averagePreviousDuration;
    }

    public Future<String> getTask(){
        return task;
    }

    public void setTask(Future<String> task) {
        this.task = task;
    }

    public ExecutionProgressEvent getProgressEvent(long longestAveragePreviousDuration) {
        // An exception from a finished task decides the event outright, so the time estimate below
        // is reached only when handleExceptions returns null.
        ExecutionProgressEvent progressEvent = handleExceptions();
        if (progressEvent != null) {
            return progressEvent;
        }

        long timeSpent = System.currentTimeMillis() - startTime.getTime();
        // timeLeft becomes zero or negative once the run reaches or outlasts the expected
        // duration, and it is passed on unchanged.
        long timeLeft = longestAveragePreviousDuration - timeSpent;
        int percentage;
        // Example: expected 60000 ms with 15000 ms spent gives timeLeft 45000 and 25 percent, and
        // 70000 ms spent gives 200, the overrun marker. An expected duration of 0 gives 100
        // because there is nothing to divide by.
        if (longestAveragePreviousDuration == 0){
            percentage = 100;
        } else if (timeLeft > 0) {
            // Multiplying by 100 before dividing keeps integer precision, and the min keeps the
            // value at or below 100.
            percentage = Math.min( (int)(( timeSpent * 100) / longestAveragePreviousDuration), 100);
        } else {
            // running longer than expected
            percentage = 200;
        }

        ExecutionResult executionResult = getExecutionResult();
        ExecutionStatus status = executionResult.getStatus();
        // A finished or failed run reads 100 whatever the estimate, which also replaces the 200
        // overrun marker.
        if (status == ExecutionStatus.FAILED || status == ExecutionStatus.FINISHED) {
            percentage = 100;
        }

        return new ExecutionProgressEvent(testSpecificationName, executionResult, timeLeft, percentage);
    }

    public ExecutionResult getExecutionResult() {
        // Started but not finished means running. Both times set means finished or failed
        // according to qualificationResult, with failureReason as the message. No startTime means
        // not running, even when finishedTime is set.
        if (startTime != null && finishedTime == null) {
            return running(timeElapsed());
        }

        if (startTime != null && finishedTime != null) {
            return qualificationResult?finished():failed(failureReason);
        }
        return notRunning();
    }

    /**
     * Returns null while the task is still running, when it completed normally, when the wait
     * was interrupted, or when the run has no task of its own (a member of a set), so that the
     * caller computes normal progress. Known import errors map to
     * their own results; all of them report 0 ms left and 100 percent.
     */
    private ExecutionProgressEvent handleExceptions() {
        // get() is only called after isDone, so it returns at once instead of blocking the polling
        // caller.
        if (!isTestSpecificationSet() && getTask().isDone()) {
            try {
                getTask().get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared, then falls
                // through to the normal progress path.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // Both exceptions mean there was nothing new to import, and both map to the same
                // noData result.
                if (cause instanceof AlreadyImportedException || cause instanceof NothingToImportException) {
                    return new ExecutionProgressEvent(testSpecificationName, noData(cause.getMessage()), 0, 100);
                } else if (cause instanceof CannotRewriteHistoryException) {
                    return new ExecutionProgressEvent(testSpecificationName, cannotRewriteHistory(cause.getMessage()), 0, 100);
                } else if (cause instanceof MalformedInputException) {
                    return new ExecutionProgressEvent(testSpecificationName, malformedInput(cause.getMessage()), 0, 100);
                } else {
                    LOG.warn("Unknown error while execution: ", e);
                    // The cause's message can be null, so a fixed text is substituted; only this
                    // branch is logged.
                    return new ExecutionProgressEvent(testSpecificationName, unknownError((cause.getMessage() != null) ? cause.getMessage() : "Unknown error"), 0, 100);
                }
            }
        }
        return null;
    }

}
