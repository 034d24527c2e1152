/*
 * Unchecked wrapper that carries a JCR RepositoryException as its cause, so callers need not
 * declare the checked exception.
 */
package com.torrotro.deployit.jcr;

import javax.jcr.RepositoryException;

public class RuntimeRepositoryException extends RuntimeException {

	public RuntimeRepositoryException(String message) {
		super(message);
	}
	public RuntimeRepositoryException(String message, RepositoryException cause) {
		super(message, cause);
	}
	/**
	 * The message is built with String.format, so ("node %s missing", "a") gives "node a missing".
	 */
	public RuntimeRepositoryException(RepositoryException cause, String messageFormat, Object... args) {
		super(String.format(messageFormat, args), cause);
	}
}
