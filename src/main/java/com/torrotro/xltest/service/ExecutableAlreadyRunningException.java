package com.torrotro.xltest.service;

import com.torrotro.xltest.domain.XltestException;

/**
 * A run of this test specification is still going; only one runs at a time.
 */
@SuppressWarnings("serial")
public class ExecutableAlreadyRunningException extends Exception implements XltestException {

    public ExecutableAlreadyRunningException(String message) {
        super(message);
    }
}
