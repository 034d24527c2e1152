/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.torrotro.xltest.repository;

public class NoTestRunFoundException extends RuntimeException {
    public NoTestRunFoundException(String message) {
        super(message);
    }
}
