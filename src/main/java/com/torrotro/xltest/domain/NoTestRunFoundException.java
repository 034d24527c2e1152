/*
 * Unchecked exception, tagged as XltestException, for a test run that cannot be found.
 */
package com.torrotro.xltest.domain;

public class NoTestRunFoundException extends RuntimeException implements XltestException {
    public NoTestRunFoundException(String s) {
        super(s);
    }
}
