package com.torrotro.xltest.domain;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An event is the object that flows around in the system. It is represented by a map for
 * maximum flexibility.
 */
public class Event implements Serializable {
    public static final String START_TEST_RUN = "startTestRun";
    public static final String FINISH_TEST_RUN = "finishTestRun";
    public static final String TYPE = "type";
    public static final String RUN_ID = "run_id";
    public static final String UNKNOWN_EVENT_TYPE = "UNKNOWN";
    public static final String TIMESTAMP = "_ts";
    private static final Logger LOG = LoggerFactory.getLogger(Event.class);

    private final Map<String, Object> properties;

    /**
     * The TreeMap copy keeps keys sorted and detaches the caller's map. _ts is added only if
     * absent, so events read back from a store keep their original timestamp.
     */
    public Event(Map<String, Object> properties) {
        // To ensure a stable list of keys
        this.properties = new TreeMap<>(properties);
        if (!this.properties.containsKey(TIMESTAMP)) {
            update(TIMESTAMP, System.currentTimeMillis());
        }
    }

    /**
     * Creates or updates the type of the event.
     *
     * @param properties NOT including {@link #TIMESTAMP} - the constructor will set this
     */
    public Event(String type, Map<String, Object> properties) {
        // Type is set after the copy, so it overrides any type already in properties.
        this(properties);
        update(TYPE, type);
    }

    /**
     * Convenience constructor for "changing" an event's type.
     *
     * @param type New event type
     * @param event Old event to base properties on
     */
    public Event(String type, Event event) {
        // The old _ts is copied along, so the retyped event keeps the original timestamp.
        this(type, event.getProperties());
    }

    /**
     * Convenience constructor for "enriched" events.
     *
     * @param event Old event to base properties on
     * @param properties Extra properties to add to the events properties
     */
    public Event(Event event, Map<String, Object> properties) {
        this(event.getProperties());
        // Extra properties overwrite existing keys, including type and _ts.
        this.properties.putAll(properties);
    }

    public String getType() {
        return (String) properties.get(TYPE);
    }

    private Event update(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Object value = properties.get(key);
        // A missing key is only warned about and null is returned. hasProperty also reports false
        // for a key mapped to null.
        if (value == null) {
            LOG.warn(key + " not found in event " + this);
        }
        return (T) value;
    }

    public boolean hasProperty(String key) {
        return properties.get(key) != null;
    }

    public Map<String, Object> getProperties() {
        // This is a read-only view; later changes inside the event still show through it.
        return Collections.unmodifiableMap(properties);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        Event event = (Event)o;

        if (!properties.equals(event.properties)) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        int result = properties.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Event" + properties;
    }

    /**
     * props("a", 1, "b", 2) gives {a=1, b=2}. Keys go through toString. With assertions off, an
     * odd trailing key is dropped.
     */
    public static Map<String, Object> props(Object... keyValues) {
        assert keyValues.length % 2 == 0;
        Map<String, Object> m = new TreeMap<>();
        for (int i = 0; i < keyValues.length - 1; i += 2) {
            m.put(keyValues[i].toString(), keyValues[i + 1]);
        }
        return m;
    }

    public TestRunId getTestRunId() {
        Object testRunId = get(RUN_ID);
        // run_id read back from stored JSON is a plain value, so it is rebuilt via toString. A
        // missing run_id throws NullPointerException.
        return testRunId instanceof TestRunId ? (TestRunId) testRunId : new TestRunId(testRunId.toString());
    }
}
