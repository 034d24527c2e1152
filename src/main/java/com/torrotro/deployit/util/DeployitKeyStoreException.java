/*
 * Unchecked exception that carries either a message of its own or the cause it wraps.
 */
package com.torrotro.deployit.util;

@SuppressWarnings("serial")
public class DeployitKeyStoreException extends RuntimeException {

    public DeployitKeyStoreException(String message) {
        super(message);
    }

    public DeployitKeyStoreException(Throwable cause) {
        super(cause);
    }
}
