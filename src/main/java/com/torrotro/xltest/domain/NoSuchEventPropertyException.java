/*
 * Unchecked argument error, tagged as XltestException, for a missing event property.
 */
package com.torrotro.xltest.domain;

public class NoSuchEventPropertyException extends IllegalArgumentException implements XltestException {
	public NoSuchEventPropertyException(String msg) {
		super(msg);
	}
}
