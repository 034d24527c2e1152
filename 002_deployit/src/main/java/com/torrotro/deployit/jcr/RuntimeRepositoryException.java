/*
 * Lets JCR failures travel as unchecked exceptions that keep the checked RepositoryException as
 * their cause; one constructor builds its message with String.format.
 */
package com.torrotro.deployit.jcr;

import javax.jcr.RepositoryException;

/**
 * Wraps {@link javax.jcr.RepositoryException}s in unchecked exceptions.
 *
 */
@SuppressWarnings("serial")
public class RuntimeRepositoryException extends RuntimeException {

    public RuntimeRepositoryException(String message){
        super(message);
    }

    public RuntimeRepositoryException(String message, RepositoryException cause) {
        super(message, cause);
    }

    /**
     * String.format runs before the superclass constructor, so a pattern that doesn't match the
     * arguments throws IllegalFormatException instead of creating this exception.
     */
    public RuntimeRepositoryException(RepositoryException cause, String messageFormat, Object... args) {
        super(String.format(messageFormat, args), cause);
    }
}
