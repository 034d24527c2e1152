/*
 * Test-finish event; toString renders a one-line JSON object with type finish:jmeter and the
 * stored timestamp.
 */
package com.torrotro.xltest.jmeter;

public class TestEnded {
    private final long timestamp;

    public TestEnded(long timestamp) {
        this.timestamp = timestamp;

    }

    @Override
    public String toString() {
        return "{\"type\":\"finish:jmeter\"" +
                ",\"timestamp\":" + timestamp +
                '}';
    }


}
