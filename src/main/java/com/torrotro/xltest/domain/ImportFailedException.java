package com.torrotro.xltest.domain;

/**
 * Results were found but could not be read or their events could not be stored.
 */
@SuppressWarnings("serial")
public class ImportFailedException extends ImportException {

    public ImportFailedException(String message) {
        super(message);
    }

    public ImportFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ImportFailedException(Throwable cause) {
        super(cause);
    }
}
