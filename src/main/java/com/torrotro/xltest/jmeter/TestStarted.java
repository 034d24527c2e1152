/*
 * Test-start event; toString renders a one-line JSON object with type start:jmeter and the stored
 * timestamp.
 */
package com.torrotro.xltest.jmeter;

public class TestStarted {
    private final long timestamp;

    public TestStarted(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "{\"type\":\"start:jmeter\"" +
                ",\"timestamp\":" + timestamp +
                '}';
    }
}
