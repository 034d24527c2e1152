package com.torrotro.xltest.jenkins;

/**
 * Jenkins could not be asked: its remote API kept answering with an error status.
 */
@SuppressWarnings("serial")
public class JenkinsConnectionException extends Exception {

    public JenkinsConnectionException(String message) {
        super(message);
    }
}
