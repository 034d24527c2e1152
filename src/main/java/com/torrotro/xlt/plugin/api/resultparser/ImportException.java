package com.torrotro.xlt.plugin.api.resultparser;

/**
 * An import of test results that did not happen; the message tells why.
 */
public class ImportException extends Exception {

    public ImportException(String message) {
        super(message);
    }
}
