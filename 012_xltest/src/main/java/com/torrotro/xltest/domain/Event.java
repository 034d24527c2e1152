/*
 * Carries one test-run event as a sorted map of named properties, with constants for the property
 * keys and event types used across the package. Every constructor goes through the map
 * constructor, which copies the input and adds a timestamp when none is given. The other
 * constructors then lay a type, extra properties or a run id over the copy, so those values win
 * over copied ones. Callers read values through get, hasProperty or getTestRunId. Two events are
 * equal only when all their properties match, timestamp included.
 */
package com.torrotro.xltest.domain;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Event implements Serializable {

    public static final String RUN_ID = "runId";
    public static final String TIMESTAMP = "timestamp";
    public static final String TYPE = "type";
    public static final String TEST_SPECIFICATION = "testSpecification";
    public static final String LAST_MODIFIED = "lastModified";
    public static final String EXECUTION_STARTED = "executionStarted";
    public static final String EXECUTION_FINISHED = "executionFinished";
    public static final String IMPORT_STARTED = "importStarted";
    public static final String IMPORT_FINISHED = "importFinished";
    public static final String FUNCTIONAL_RESULT = "functionalResult";
    public static final String PERFORMANCE_RESULT = "performanceResult";
    public static final String QUALIFICATION_COMPUTED = "qualificationComputed";
    public static final String UNKNOWN_EVENT_TYPE = "UNKNOWN";
    private static final Logger LOG = LoggerFactory.getLogger(Event.class);
    public static final String QUALIFICATION = "qualification";
    public static final String FAILURE_REASON = "failureReason";
    public static final String CHILD_RUN_ID = "childRunId";
    public static final String CHILD_FINISHED = "childFinished";
    public static final String CHILD_STARTED = "childStarted";

    public Event(Map<String, Object> properties) {
        // Copying into a TreeMap keeps later changes to the caller's map out of the event and
        // orders the keys, so toString lists them alphabetically.
        this.properties = new TreeMap<String, Object>(properties);
        // A supplied timestamp is kept, so building a new event from an existing one preserves the
        // original time.
        if (! this.properties.containsKey(TIMESTAMP)) update(TIMESTAMP, System.currentTimeMillis());
    }

    public Event(String type, Map<String,Object> properties) {
       this(properties);
       update(TYPE, type);
    }

    public Event(Event event, Map<String, Object> properties) {
        this(event.getProperties());
        // Properties given here replace same-named ones taken from the source event.
        this.properties.putAll(properties);
    }

    public Event(UUID testRunId, Event event, Map<String, Object> properties) {
        this(event.getProperties());
        this.properties.putAll(properties);
        // This is put after putAll, so the run id given here overrides any runId in either map.
        this.properties.put(Event.RUN_ID, testRunId.toString());
    }
    
    public Event(UUID testRunId, String type, Map<String, Object> properties) {
        this(properties);
        update(Event.RUN_ID, testRunId.toString());
        update(TYPE, type);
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
        if (value == null) {
            //we don't need exception here
            //because properties may or may not be defined in events
            LOG.warn(key + " not found in event " + this);
        }
        // The cast is unchecked, so a wrong target type fails with ClassCastException where the
        // caller assigns the value, not here.
        return (T) value;
    }

    public boolean hasProperty(String key) {
        // A key mapped to null counts as absent.
        return properties.get(key) != null;
    }

    public Map<String, Object> getProperties() {
        // This is a read-only view, not a copy; the copying constructors only read it into their
        // own TreeMap.
        return Collections.unmodifiableMap(properties);
    }

    private final Map<String, Object> properties;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Event event = (Event) o;

        // The timestamp is part of the map, so two events built from the same properties in
        // different milliseconds are not equal.
        if (!properties.equals(event.properties)) return false;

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

    public static Map<String, Object> props(Object... keyValues) {
        assert keyValues.length % 2 == 0;
        Map<String, Object> m = new TreeMap<String, Object>();
        // Reads key/value pairs, and the loop bound drops a trailing unpaired key when assertions
        // are off, e.g. props("a", 1, "b") gives {a=1}; a repeated key keeps its last value.
        for (int i = 0; i < keyValues.length - 1; i += 2) {
            m.put(keyValues[i].toString(), keyValues[i + 1]);
        }
        return m;
    }

    public UUID getTestRunId() {
        Object testRunId = get(RUN_ID);
        // Accepts either a stored UUID or its string form, since the UUID-taking constructors
        // store the run id as a string.
        if (testRunId instanceof UUID) {
            return (UUID) testRunId;
        } else {
            try {
                return UUID.fromString(testRunId.toString());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Event malformed, no valid runId: " + toString());
            }

        }
    }

    public static String normalizeName(String pageName, Character separator) {
        if (pageName.indexOf(separator) > -1) {
            // Replaces every occurrence, e.g. "a.b.c" with '.' gives "a;b;c".
            return pageName.replace(separator, ';');
        } else {
            return pageName;
        }
    }
}
