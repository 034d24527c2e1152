/*
 * Carries an I/O failure through methods that declare no checked exceptions, with a message, a
 * cause or both.
 */
package com.torrotro.deployit.exception;

/**
 * Unchecked wrapper of an I/O failure.
 */
@SuppressWarnings("serial")
public class RuntimeIOException extends RuntimeException {

    public RuntimeIOException(String message) {
        super(message);
    }

    public RuntimeIOException(Throwable cause) {
        super(cause);
    }

    public RuntimeIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
