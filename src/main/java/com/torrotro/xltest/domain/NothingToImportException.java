package com.torrotro.xltest.domain;

/**
 * No test results were found, or the file holds none.
 */
@SuppressWarnings("serial")
public class NothingToImportException extends ImportException {

    public NothingToImportException(String message) {
        super(message);
    }

    public NothingToImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
