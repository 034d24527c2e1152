package com.torrotro.xltest.domain;

/**
 * A result file is not in the form its test tool writes.
 */
@SuppressWarnings("serial")
public class MalformedInputException extends ImportException {

    public MalformedInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
