/*
 * Unchecked exception for repository failures that carries a message and its cause.
 */
package com.torrotro.xltest.repository;

public class XltRepositoryException extends RuntimeException {
    public XltRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
