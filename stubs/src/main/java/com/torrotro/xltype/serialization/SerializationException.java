// Stands in for the maker's CI serialization library (com.torrotro.xltype.serialization): own code,
// only the members this project calls.
package com.torrotro.xltype.serialization;

/**
 * A configuration item could not be read from or written to its serialized form.
 */
public class SerializationException extends RuntimeException {

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
