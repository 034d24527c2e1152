package com.torrotro.xlt.plugin.api.resultparser;

/**
 * There were no (new) test results to import.
 */
public class NothingToImportException extends ImportException {

    public NothingToImportException(String message) {
        super(message);
    }
}
