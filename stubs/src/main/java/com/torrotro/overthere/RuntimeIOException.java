// Stand-in for the maker's remote-connection library (com.torrotro.overthere): own code, called members only.
package com.torrotro.overthere;

/**
 * An I/O failure of a connection or one of its files, unchecked.
 */
@SuppressWarnings("serial")
public class RuntimeIOException extends RuntimeException {

    public RuntimeIOException(String message) {
        super(message);
    }

    public RuntimeIOException(Throwable cause) {
        super(cause);
    }

    public RuntimeIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
