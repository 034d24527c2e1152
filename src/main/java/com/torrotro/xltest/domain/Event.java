/*
 * Event record with no fixed schema: a sorted map of string keys to values, plus constants naming
 * the common keys and event types, typed getters and chainable setters over that map, and
 * factories for import started and finished events. Every constructor passes through the map
 * constructor, which stamps the current time only when no timestamp was given; later steps then
 * add the type or run id. Numeric getters return -1 for a missing key, and a stored value must
 * already have the boxed type the getter expects or a ClassCastException follows.
 */
package com.torrotro.xltest.domain;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Unchecked casts are suppressed because get returns whatever type the caller's variable asks for.
 */
@SuppressWarnings("unchecked")
public class Event implements Serializable {

    public static final Logger LOG = LoggerFactory.getLogger(Event.class);

    /**
     * Only its first character is used, by normalizeName, as the replacement separator.
     */
    public static final String TESTNAME_DELIMITER = ";";
    public static final String ID = "_id";
    public static final String RUN_ID = "runId";
    public static final String TIMESTAMP = "timestamp";
    public static final String TYPE = "type";
    public static final String TEST_SPECIFICATION = "testSpecification";
    public static final String LAST_MODIFIED = "lastModified";
    public static final String TAGS = "tags";
    public static final String EXECUTION_STARTED = "executionStarted";
    public static final String EXECUTION_FINISHED = "executionFinished";
    public static final String IMPORT_STARTED = "importStarted";
    public static final String IMPORT_FINISHED = "importFinished";
    public static final String FUNCTIONAL_RESULT = "functionalResult";
    public static final String PERFORMANCE_RESULT = "performanceResult";
    public static final String QUALIFICATION_COMPUTED = "qualificationComputed";
    public static final String UNKNOWN_EVENT_TYPE = "UNKNOWN";
    public static final String QUALIFICATION = "qualification";
    public static final String FAILURE_REASON = "failureReason";
    public static final String CHILD_RUN_ID = "childRunId";
    public static final String CHILD_FINISHED = "childFinished";
    public static final String CHILD_STARTED = "childStarted";

    /**
     * TreeMap keeps keys sorted, so toString output has a stable key order; equality and hashing
     * come from this map alone. Being a TreeMap, it rejects null keys.
     */
    private final Map<String, Object> properties = new TreeMap<>();

    public Event(Map<String, Object> properties) {
        this.properties.putAll(properties);
        // Set only when absent, so copying an existing event's properties keeps its original
        // timestamp rather than the copy time.
        if (!this.properties.containsKey(TIMESTAMP))
            update(TIMESTAMP, System.currentTimeMillis());
    }

    public Event(String type) {
        // Starts from an empty map, so the event gets a fresh timestamp before the type is added.
        this(new HashMap<>());
        update(TYPE, type);
    }

    /**
     * The type argument overwrites any type already in the properties map.
     */
    public Event(String type, Map<String, Object> properties) {
        this(properties);
        update(TYPE, type);
    }

    /**
     * Copies the source event's properties, its timestamp included, then lets the given properties
     * override them; the source event's own map is not touched.
     */
    public Event(Event event, Map<String, Object> properties) {
        this(event.getProperties());
        this.properties.putAll(properties);
    }

    /**
     * Same as the copy constructor, but the run id is put last, so it wins over a runId in either
     * the source event or the overrides.
     */
    public Event(UUID testRunId, Event event, Map<String, Object> properties) {
        this(event.getProperties());
        this.properties.putAll(properties);
        this.properties.put(RUN_ID, testRunId.toString());
    }

    public static Event withRunId(UUID testRunId, String type) {
        return new Event(testRunId, type, new HashMap<String, Object>());
    }

    public static Event withId(String id, Map<String, Object> properties) {
        Event e = new Event(properties);
        e.properties.put(ID, id);
        return e;
    }

    /**
     * The run id (stored as a string) and the type are written after the map, so they replace
     * those keys if the map had them.
     */
    public Event(UUID testRunId, String type, Map<String, Object> properties) {
        this(properties);
        update(RUN_ID, testRunId.toString());
        update(TYPE, type);
    }

    public String getType() {
        return (String) properties.get(TYPE);
    }

    /**
     * Changes this event in place and returns it so setters can be chained. A null value is stored
     * under the key, and hasProperty then reports it as absent.
     */
    public Event update(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    public Event updateWithProperties(Map<String, Object> otherProperties) {
        properties.putAll(otherProperties);
        return this;
    }

    /**
     * The cast is unchecked: a wrong type shows up as ClassCastException where the caller assigns
     * the result, not inside this method.
     */
    public <T> T get(String key) {
        return (T) properties.get(key);
    }

    /**
     * A key mapped to null is treated the same as a missing key.
     */
    public <T> T getRequired(String key) {
        Object value = get(key);
        if (value == null)
            throw new KeyNotFoundException(this, key);

        return (T) value;
    }

    public boolean hasProperty(String key) {
        return properties.get(key) != null;
    }

    /**
     * A read-only view, not a copy: later updates to this event show through it.
     */
    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Event event = (Event) o;

        // Equal only when the whole property maps match, timestamps included, so two otherwise
        // identical events built a millisecond apart are not equal.
        if (!properties.equals(event.properties)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }

    @Override
    public String toString() {
        return "Event" + properties;
    }

    /**
     * Copies map into a new TreeMap, then adds the varargs as key/value pairs, with later pairs
     * overwriting earlier ones and the base map. Keys pass through toString. With an odd count,
     * the assert fails only when assertions are enabled; otherwise the loop bound drops the
     * unpaired last element. Example: props(m, "a", 1, "b") gives m plus a=1.
     */
    public static Map<String, Object> props(Map<String, Object> map, Object... keyValues) {
        assert keyValues.length % 2 == 0;
        Map<String, Object> m = new TreeMap<>(map);
        for (int i = 0; i < keyValues.length - 1; i += 2)
            m.put(keyValues[i].toString(), keyValues[i + 1]);
        return m;
    }

    public static Map<String, Object> props(Object... keyValues) {
        assert keyValues.length % 2 == 0;
        Map<String, Object> m = new TreeMap<>();
        for (int i = 0; i < keyValues.length - 1; i += 2)
            m.put(keyValues[i].toString(), keyValues[i + 1]);
        return m;
    }

    public String getId() {
        return get(ID);
    }

    public String getTestSpecification() {
        return get(TEST_SPECIFICATION);
    }

    public Date getTimestampAsDate() {
        return new Date(getTimestamp());
    }

    /**
     * The constructors and setTimestamp store a Long; a timestamp supplied as an Integer in a
     * properties map fails the cast in getLongFromProperties.
     */
    public long getTimestamp() {
        return getLongFromProperties(TIMESTAMP);
    }

    public Event setTimestamp(long timestamp) {
        update(TIMESTAMP, timestamp);
        return this;
    }

    public String getName() {
        return get("name");
    }

    public String getFileName() {
        return get("fileName");
    }

    public Event setFileName(String fileName) {
        return update("fileName", fileName);
    }

    public Event setLastModified(long lastModified) {
        return update(LAST_MODIFIED, lastModified);
    }

    public long getLastModified() {
        return getLongFromProperties(LAST_MODIFIED);
    }

    /**
     * Stored boxed as Integer, the type getDuration reads back.
     */
    public Event setDuration(int totalDuration) {
        return update("duration", totalDuration);
    }

    public int getDuration() {
        try {
            return getIntFromProperties("duration");
        } catch (ClassCastException e) {
            LOG.error("ClassCastException occurred while retrieving duration. Value of 'duration' is : {}. Of type: {}. Event properties: {}, Stacktrace: {}", get("duration"), get("duration").getClass(), getProperties(), e);
            throw e;
        }
    }

    /**
     * Request counts and response-time statistics use dotted keys with total, ok and ko suffixes,
     * and each getter returns -1 when its key is absent.
     */
    public long getTotalNumberOfRequests() {
        return getLongFromProperties("numberOfRequests.total");
    }

    public Event setTotalNumberOfRequests(long totalNumberOfRequests) {
        return update("numberOfRequests.total", totalNumberOfRequests);
    }

    public Event setTotalNumberOfOkRequests(long totalNumberOfOkRequests) {
        return update("numberOfRequests.ok", totalNumberOfOkRequests);
    }

    public long getTotalNumberOfOkRequests() {
        return getLongFromProperties("numberOfRequests.ok");
    }

    public Event setTotalNumberOfNotOkRequests(long totalNumberOfNotOkRequests) {
        return update("numberOfRequests.ko", totalNumberOfNotOkRequests);
    }

    public long getTotalNumberOfNotOkRequests() {
        return getLongFromProperties("numberOfRequests.ko");
    }

    public Event setMinResponseTime(long minResponseTime) {
        return update("minResponseTime.total", minResponseTime);
    }

    public long getMinResponseTime() {
        return getLongFromProperties("minResponseTime.total");
    }

    public Event setMinResponseTimeOk(long minResponseTimeOk) {
        return update("minResponseTime.ok", minResponseTimeOk);
    }

    public long getMinResponseTimeOk() {
        return getLongFromProperties("minResponseTime.ok");
    }

    public Event setMinResponseTimeNotOk(long minResponseTimeNotOk) {
        return update("minResponseTime.ko", minResponseTimeNotOk);
    }

    public long getMinResponseTimeNotOk() {
        return getLongFromProperties("minResponseTime.ko");
    }

    public Event setMaxResponseTime(long maxResponseTime) {
        return update("maxResponseTime.total", maxResponseTime);
    }

    public long getMaxResponseTime() {
        return getLongFromProperties("maxResponseTime.total");
    }

    public Event setMaxResponseTimeOk(long maxResponseTimeOk) {
        return update("maxResponseTime.ok", maxResponseTimeOk);
    }

    public long getMaxResponseTimeOk() {
        return getLongFromProperties("maxResponseTime.ok");
    }

    public Event setMaxResponseTimeNotOk(long maxResponseTimeNotOk) {
        return update("maxResponseTime.ko", maxResponseTimeNotOk);
    }

    public long getMaxResponseTimeNotOk() {
        return getLongFromProperties("maxResponseTime.ko");
    }

    public Event setMeanResponseTime(long meanResponseTime) {
        return update("meanResponseTime.total", meanResponseTime);
    }

    public long getMeanResponseTime() {
        return getLongFromProperties("meanResponseTime.total");
    }

    public Event setMeanResponseTimeOk(long meanResponseTimeOk) {
        return update("meanResponseTime.ok", meanResponseTimeOk);
    }

    public long getMeanResponseTimeOk() {
        return getLongFromProperties("meanResponseTime.ok");
    }

    public Event setMeanResponseTimeNotOk(long meanResponseTimeNotOk) {
        return update("meanResponseTime.ko", meanResponseTimeNotOk);
    }

    public long getMeanResponseTimeNotOk() {
        return getLongFromProperties("meanResponseTime.ko");
    }

    /**
     * Standard deviations are read as Double, so a value stored as another number type fails the
     * cast.
     */
    public double getStandardDeviation() {
        return getDoubleFromProperties("standardDeviation.total");
    }

    public Event setStandardDeviation(double standardDeviation) {
        return update("standardDeviation.total", standardDeviation);
    }

    public double getStandardDeviationOk() {
        return getDoubleFromProperties("standardDeviation.ok");
    }

    public Event setStandardDeviationOk(double standardDeviationOk) {
        return update("standardDeviation.ok", standardDeviationOk);
    }

    public double getStandardDeviationNotOk() {
        return getDoubleFromProperties("standardDeviation.ko");
    }

    public Event setStandardDeviationNotOk(double standardDeviationNotOk) {
        return update("standardDeviation.ko", standardDeviationNotOk);
    }

    public Event setSimulationName(String simulationName) {
        return update("simulationName", simulationName);
    }

    public String getSimulationName() {
        return get("simulationName");
    }

    public Event setFailureReason(String message) {
        return update(FAILURE_REASON, message);
    }

    /**
     * Accepts either a UUID object or any value whose string form parses as one; the constructors
     * store the run id as a string. With no runId, the toString call throws NullPointerException.
     */
    public UUID getTestRunId() {
        Object testRunId = get(RUN_ID);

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

    /**
     * Replaces every separator with ';': normalizeName("a/b/c", '/') gives "a;b;c". When the
     * separator is absent, the input is returned unchanged.
     */
    public static String normalizeName(String pageName, Character separator) {
        if (pageName.indexOf(separator) > -1) {
            return pageName.replace(separator, TESTNAME_DELIMITER.charAt(0));
        } else {
            return pageName;
        }
    }

    /**
     * -1 is the shared marker for an absent key, so a stored -1 cannot be told apart from absence.
     */
    private long getLongFromProperties(String key) {
        Long value = get(key);
        if (value != null) {
            return value;
        } else {
            return -1;
        }
    }

    private int getIntFromProperties(String key) {
        Integer value = get(key);
        if (value != null) {
            return value;
        } else {
            return -1;
        }
    }

    private double getDoubleFromProperties(String key) {
        Double value = get(key);
        if (value != null) {
            return value;
        } else {
            return -1;
        }
    }

    /**
     * Replaces, rather than adds to, any tags already on the event.
     */
    public Event addTags(List<String> tags) {
        updateWithProperties(Collections.<String, Object>singletonMap(TAGS, tags));
        return this;
    }

    /**
     * A missing tag list yields a new empty list on each call, so adding to it does not change the
     * event.
     */
    public List<String> getTags() {
        List<String> tags = get(TAGS);
        if (tags == null) tags = Lists.newArrayList();
        return tags;
    }

    /**
     * The specification name can be set once. Any existing value with visible text blocks a
     * change; null, empty or whitespace-only values may be overwritten.
     */
    public void setTestSpecificationName(String testSpecificationName) {
        if (StringUtils.hasText(getTestSpecification()))
            throw new IllegalStateException("It is not allowed to change the test specification name an event, because it is set to " + getTestSpecification());

        update(TEST_SPECIFICATION, testSpecificationName);
    }

    /**
     * Builds an importStarted event with a fresh timestamp; setTestSpecificationName cannot throw
     * here because the new event has no specification yet.
     */
    public static Event createImportStartedEvent(UUID testRunId, String testSpecificationName, long lastModified) {
        Event event = Event.withRunId(testRunId, IMPORT_STARTED);
        event.setTestSpecificationName(testSpecificationName);
        event.setLastModified(lastModified);
        return event;
    }

    public static Event createImportFinishedEvent(UUID testRunId, int duration) {
        return Event.withRunId(testRunId, IMPORT_FINISHED).setDuration(duration);
    }

    /**
     * Private, so callers of getRequired can only catch it as a RuntimeException.
     */
    private static class KeyNotFoundException extends RuntimeException {
        public KeyNotFoundException(Event event, String key) {
            super("key [" + key + "] not found for event " + event);
        }
    }
}
