/*
 * Outcome of an execution: a status, an elapsed time and a message, all final and built mostly
 * through static factories. Only running takes a real elapsed time. The other factories use 0,
 * while notRunning and cannotRewriteHistory use -1. isDoneRunning counts only FINISHED and FAILED
 * as done, so MALFORMED_INPUT, NO_DATA, CANNOT_REWRITE_HISTORY and UNKNOWN_ERROR report neither
 * running nor done.
 */
package com.torrotro.xltest.domain;

public class ExecutionResult {
    private final ExecutionStatus executionStatus;
    private final long timeElapsed;
    private final String message;

    /**
     * Each constant carries a lower-case, space-separated label, returned by getStatus, that is
     * separate from the constant's name.
     */
    public static enum ExecutionStatus {
        NOT_RUNNING("not running"), RUNNING("running"), FINISHED("finished"),
        FAILED("failed"), MALFORMED_INPUT("malformed input"), CANNOT_REWRITE_HISTORY("cannot rewrite history"),
        NO_DATA("no data"),
        UNKNOWN_ERROR("unknown error");

        private String status;

        ExecutionStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Defaults the message to an empty string, so results built here have an empty message rather
     * than null.
     */
    public ExecutionResult(ExecutionStatus executionStatus, long timeElapsed) {
        this(executionStatus, timeElapsed, "");
    }

    public ExecutionResult(ExecutionStatus executionStatus, long timeElapsed, String message) {
        this.executionStatus = executionStatus;
        this.timeElapsed = timeElapsed;
        this.message = message;
    }

    public static ExecutionResult running(long timeElapsed) {
        return new ExecutionResult(ExecutionStatus.RUNNING, timeElapsed);
    }

    public static ExecutionResult finished() {
        return new ExecutionResult(ExecutionStatus.FINISHED, 0);
    }

    public static ExecutionResult failed() {
        return new ExecutionResult(ExecutionStatus.FAILED, 0);
    }

    public static ExecutionResult failed(String msg) {
        return new ExecutionResult(ExecutionStatus.FAILED, 0, msg);
    }

    public static ExecutionResult malformedInput(String msg) {
        return new ExecutionResult(ExecutionStatus.MALFORMED_INPUT, 0, msg);
    }

    public static ExecutionResult noData(String message) {
        return new ExecutionResult(ExecutionStatus.NO_DATA, 0, message);
    }

    public static ExecutionResult unknownError(String message) {
        return new ExecutionResult(ExecutionStatus.UNKNOWN_ERROR, 0, message);
    }

    public static ExecutionResult notRunning() {
        return new ExecutionResult(ExecutionStatus.NOT_RUNNING, -1);
    }

    public static ExecutionResult cannotRewriteHistory(String message) {
        return new ExecutionResult(ExecutionStatus.CANNOT_REWRITE_HISTORY, -1, message);
    }

    public long getTimeElapsed() {
        return timeElapsed;
    }

    /**
     * True only for RUNNING; NOT_RUNNING and every error status give false.
     */
    public boolean isRunning() {
        return executionStatus == ExecutionStatus.RUNNING;
    }

    public ExecutionStatus getStatus() {
        return executionStatus;
    }

    public boolean isDoneRunning() {
        return executionStatus == ExecutionStatus.FINISHED || executionStatus == ExecutionStatus.FAILED;
    }

    public String getMessage() {
        return message;
    }
}
