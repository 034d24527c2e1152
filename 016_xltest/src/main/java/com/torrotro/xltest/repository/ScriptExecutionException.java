/*
 * Checked exception for failures while loading or evaluating scripts, keeping the cause.
 */
package com.torrotro.xltest.repository;

public class ScriptExecutionException extends Exception {
    public ScriptExecutionException(String message, Throwable e) {
        super(message, e);
    }
}
