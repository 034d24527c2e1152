// Stand-in for the maker's remote-connection library (com.torrotro.overthere): own code, called members only.
package com.torrotro.overthere;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings a connection is made with, by name. Protocols read their own names besides these.
 */
public class ConnectionOptions {

    public static final String ADDRESS = "address";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    /** The {@link OperatingSystemFamily} of the host; this machine's when not set. */
    public static final String OPERATING_SYSTEM = "os";

    private final Map<String, Object> options = new HashMap<String, Object>();

    public void set(String key, Object value) {
        options.put(key, value);
    }

    /**
     * @throws IllegalArgumentException when the option has no value.
     */
    public <T> T get(String key) {
        T value = getOptional(key);
        if (value == null) {
            throw new IllegalArgumentException("No value specified for required connection option " + key);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getOptional(String key) {
        return (T) options.get(key);
    }

    public <T> T get(String key, T defaultValue) {
        T value = getOptional(key);
        return value != null ? value : defaultValue;
    }
}
