package com.torrotro.xltest.service;

import com.torrotro.xltest.domain.ExecutionResult;

/**
 * How far the run of a test specification has come: its execution result, the milliseconds it is
 * expected to take still and the percentage done.
 */
public class ExecutionProgressEvent {
    private final String testSpecificationName;
    private final ExecutionResult executionResult;
    private final long timeLeft;
    private final int percentage;

    public ExecutionProgressEvent(String testSpecificationName, ExecutionResult executionResult, long timeLeft, int percentage) {
        this.testSpecificationName = testSpecificationName;
        this.executionResult = executionResult;
        this.timeLeft = timeLeft;
        this.percentage = percentage;
    }

    public String getTestSpecificationName() {
        return testSpecificationName;
    }

    public ExecutionResult getExecutionResult() {
        return executionResult;
    }

    public long getTimeLeft() {
        return timeLeft;
    }

    public int getPercentage() {
        return percentage;
    }
}
