/*
 * Wraps a checked JCR RepositoryException in an unchecked exception, with either a fixed message
 * or a String.format template and arguments.
 */
package com.torrotro.deployit.jcr;

import javax.jcr.RepositoryException;

public class RuntimeRepositoryException extends RuntimeException {
    public RuntimeRepositoryException(String message, RepositoryException cause) {
        super(message, cause);
    }

    public RuntimeRepositoryException(RepositoryException cause, String messageFormat, Object... args) {
        super(String.format(messageFormat, args), cause);
    }
}
