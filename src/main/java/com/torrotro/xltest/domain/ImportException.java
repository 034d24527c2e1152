package com.torrotro.xltest.domain;

/**
 * A test run could not be imported; the REST API reports it as a bad request.
 */
@SuppressWarnings("serial")
public class ImportException extends Exception implements XltestException {

    public ImportException(String message) {
        super(message);
    }

    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }

    public ImportException(Throwable cause) {
        super(cause);
    }
}
