package com.torrotro.xlt.plugin.api.resultparser;

/**
 * Result files were found but could not be turned into events.
 */
public class ImportFailedException extends ImportException {

    public ImportFailedException(String message) {
        super(message);
    }
}
