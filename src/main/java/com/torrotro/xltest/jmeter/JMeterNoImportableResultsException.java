/*
 * Import failure type that carries only a message, passed to its parent unchanged.
 */
package com.torrotro.xltest.jmeter;

import com.torrotro.xltest.domain.ImportFailedException;

public class JMeterNoImportableResultsException extends ImportFailedException {

    public JMeterNoImportableResultsException(String message) {
        super(message);
    }
}
