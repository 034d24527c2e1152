/*
 * Unchecked IllegalArgumentException subtype that carries only a message.
 */
package com.torrotro.xltest.domain;

public class NoSuchEventPropertyException extends IllegalArgumentException {

    public NoSuchEventPropertyException(String msg) {
        super(msg);
    }
}
