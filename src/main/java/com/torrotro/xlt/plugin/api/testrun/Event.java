/*
 * Models an event as a sorted map of named properties, where fixed keys such as run id, type,
 * creation time, duration and result sit beside free-form ones. Constructors and factory methods
 * build the map, stamp a creation time when none is given and set the type. Typed getters and
 * chainable setters wrap get and update for the known keys. Numeric getters fall back to -1 when a
 * key is absent, and equality, hashing and toString all derive from the property map alone.
 */
package com.torrotro.xlt.plugin.api.testrun;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An event. Holds a set of properties.
 */
public class Event implements Serializable {
    /**
     * Used only by getDuration to log a failed cast before rethrowing it.
     */
    public static final Logger LOG = LoggerFactory.getLogger(Event.class);

    /**
     * Keys starting with "@" are reserved, and EventValidator rejects any such key outside its
     * OUR_KEYS set. Every "@" key declared here is in that set, while keys like _id and the
     * unprefixed metric names pass that prefix check regardless.
     */
    public static final String ID = "_id";
    public static final String RUN_ID = "@runId";
    public static final String CREATED_AT = "@createdAt";
    public static final String TYPE = "@type";
    public static final String TEST_SPECIFICATION = "@testSpecification";
    public static final String TESTED_AT = "@testedAt";
    public static final String RUN_KEY = "@runKey";
    public static final String TAGS = "@tags";

    @Deprecated
    public static final String EXECUTION_STARTED = "executionStarted";

    @Deprecated
    public static final String EXECUTION_FINISHED = "executionFinished";

    /**
     * triggered by the start of the import of a run
     */
    public static final String TYPE_IMPORT_STARTED = "importStarted";

    /**
     * triggered by the end of the import of a run
     */
    public static final String TYPE_IMPORT_FINISHED = "importFinished";


    /**
     * functional test results
     */
    public static final String TYPE_FUNCTIONAL_RESULT = "functionalResult";

    /**
     * performance test results
     */
    public static final String TYPE_PERFORMANCE_RESULT = "performanceResult";

    /**
     * Not among the types validateRun accepts, so a run containing an event of this type fails
     * validation.
     */
    public static final String TYPE_UNKNOWN = "UNKNOWN";
    public static final String DURATION = "@duration";
    public static final String RESULT = "@result";
    public static final String FIRST_ERROR = "@firstError";

    public static final String HIERARCHY = "@hierarchy";

    /**
     * The deprecated metric keys below have no "@" prefix, yet the performance-result check still
     * requires the request counts and the total mean response time.
     */
    @Deprecated
    public static final String SIMULATION_NAME = "simulationName";

    @Deprecated
    public static final String NUMBER_OF_REQUESTS_TOTAL = "numberOfRequests.total";

    @Deprecated
    public static final String NUMBER_OF_REQUESTS_OK = "numberOfRequests.ok";

    @Deprecated
    public static final String NUMBER_OF_REQUESTS_KO = "numberOfRequests.ko";

    @Deprecated
    public static final String MIN_RESPONSE_TIME_TOTAL = "minResponseTime.total";

    @Deprecated
    public static final String MIN_RESPONSE_TIME_OK = "minResponseTime.ok";

    @Deprecated
    public static final String MIN_RESPONSE_TIME_KO = "minResponseTime.ko";

    @Deprecated
    public static final String MAX_RESPONSE_TIME_TOTAL = "maxResponseTime.total";

    @Deprecated
    public static final String MEAN_RESPONSE_TIME_TOTAL = "meanResponseTime.total";

    @Deprecated
    public static final String MAX_RESPONSE_TIME_OK = "maxResponseTime.ok";

    @Deprecated
    public static final String MAX_RESPONSE_TIME_KO = "maxResponseTime.ko";

    @Deprecated
    public static final String MEAN_RESPONSE_TIME_OK = "meanResponseTime.ok";

    @Deprecated
    public static final String MEAN_RESPONSE_TIME_KO = "meanResponseTime.ko";

    @Deprecated
    public static final String STANDARD_DEVIATION_TOTAL = "standardDeviation.total";

    @Deprecated
    public static final String STANDARD_DEVIATION_OK = "standardDeviation.ok";

    @Deprecated
    public static final String STANDARD_DEVIATION_KO = "standardDeviation.ko";

    @Deprecated
    public static final String CHILD_RUN_ID = "childRunId";

    @Deprecated
    public static final String CHILD_FINISHED = "childFinished";

    @Deprecated
    public static final String CHILD_STARTED = "childStarted";

    /**
     * Holds all state of the event. TreeMap keeps keys in natural order, which fixes the order
     * seen through getProperties and toString, and it rejects null keys.
     */
    private final Map<String, Object> properties = new TreeMap<>();

    /**
     * Event constructor initializing with properties
     *
     * @param properties
     */
    public Event(Map<String, Object> properties) {
        // The entries are copied, so later changes to the caller's map do not reach this event.
        this.properties.putAll(properties);
        // A creation time already in the map is kept, so rebuilding an event from stored
        // properties or copying it preserves the original timestamp. Otherwise the current epoch
        // millis is stored as a Long.
        if (!this.properties.containsKey(CREATED_AT)) {
            update(CREATED_AT, System.currentTimeMillis());
        }
    }

    /**
     * Event constructor initializing with type
     *
     * @param type
     */
    public Event(String type) {
        // The empty map gets only @createdAt, then the type is added.
        this(new HashMap<>());
        this.update(TYPE, type);
    }

    /**
     * Event constructor initializing with type and properties
     *
     * @param type
     * @param properties
     */
    public Event(String type, Map<String, Object> properties) {
        // The type given here overrides any @type already present in the properties.
        this(properties);
        this.update(TYPE, type);
    }

    /**
     * Event constructor for creating a copy of another event with amended properties.
     *
     * @param event
     * @param properties
     */
    public Event(Event event, Map<String, Object> properties) {
        // Starts from the source event's map, including its @createdAt, so the copy keeps the
        // original timestamp unless the amendments replace it. Values are shared with the source,
        // not cloned.
        this(event.getProperties());
        // Amendments win over copied entries with the same key.
        this.properties.putAll(properties);
    }

    /**
     * Returns the event type
     *
     * @return the event type
     */
    public String getType() {
        return (String) properties.get(TYPE);
    }

    /**
     * Whether the event is of a given type
     *
     * @param type
     * @return true if given type and event type match.
     */
    public boolean isOfType(String type) {
        // Calls equals on the stored type, so the event must already have a type; a null argument
        // simply gives false.
        return getType().equals(type);
    }

    /**
     * Update the event by setting the given value for given key property.
     *
     * @param key
     * @param value
     * @return this
     */
    public Event update(String key, Object value) {
        // Replaces any previous value. A null value is stored as a mapping, which get, hasProperty
        // and the validator's presence checks all treat as absent.
        properties.put(key, value);
        return this;
    }

    /**
     * Update the event properties with given properties.
     *
     * @param otherProperties
     * @return this
     */
    public Event updateWithProperties(Map<String, Object> otherProperties) {
        // Merges with overwrite: keys in otherProperties replace existing ones, others stay.
        this.properties.putAll(otherProperties);
        return this;
    }

    /**
     * Get value of given key as object.
     *
     * @param key
     * @return the value, or null if absent
     */
    public <T> T get(String key) {
        // Unchecked cast: a wrong T is only noticed where the caller uses the value, as a
        // ClassCastException there.
        return (T) properties.get(key);
    }

    public <T> T getRequired(String key) {
        // Absent keys and keys mapped to null both raise KeyNotFoundException, whose message
        // includes this event's toString.
        Object value = get(key);
        if (value == null) {
            throw new KeyNotFoundException(this, key);
        }
        return (T) value;
    }

    public boolean hasProperty(String key) {
        // True only for a non-null value, so a key mapped to null counts as missing.
        return properties.get(key) != null;
    }

    public Map<String, Object> getProperties() {
        // Read-only view, not a snapshot: later update or remove calls show through it, and
        // callers cannot write through it.
        return Collections.unmodifiableMap(properties);
    }

    /**
     * Builds a new sorted map from map plus the pairs, leaving map unchanged. The even-length rule
     * is only an assert, and the loop stops before the last index, so an odd trailing key is
     * dropped: ("a", 1, "b") adds only a=1.
     */
    public static Map<String, Object> props(Map<String, Object> map, Object... keyValues) {
        assert (keyValues.length % 2 == 0);
        Map<String, Object> m = new TreeMap<>(map);
        for (int i = 0; i < keyValues.length - 1; i += 2) {
            m.put(keyValues[i].toString(), keyValues[i + 1]);
        }
        return m;
    }


    /**
     * Arguments are read as key, value, key, value. Keys go through toString, and a repeated key
     * keeps its later value, so ("x", 1, "x", 2) gives {x=2}.
     */
    public static Map<String, Object> props(Object... keyValues) {
        if ((keyValues.length % 2) != 0) {
            throw new IllegalArgumentException("key value list must have even length. Got: " + Arrays.asList(keyValues));
        }
        Map<String, Object> m = new TreeMap<>();
        for (int i = 0; i < keyValues.length - 1; i += 2) {
            m.put(keyValues[i].toString(), keyValues[i + 1]);
        }
        return m;
    }

    public String getId() {
        return (String) get(ID);
    }

    public String getTestSpecificationName() {
        return (String) get(TEST_SPECIFICATION);
    }

    public Event setTestSpecificationName(String testSpecificationName) {
        return update(TEST_SPECIFICATION, testSpecificationName);
    }

    public Date getTimestampAsDate() {
        // Built from getCreatedAt, so an event without @createdAt yields a Date at -1 ms.
        return new Date(getCreatedAt());
    }

    public long getCreatedAt() {
        return getLongFromProperties(CREATED_AT);
    }

    @VisibleForTesting
    public Event setCreatedAt(long timestamp) {
        // Stores a Long, which validateEvent's type check for @createdAt requires.
        update(CREATED_AT, timestamp);
        return this;
    }

    public Event setTestedAt(long testedAt) {
        return update(TESTED_AT, testedAt);
    }

    public long getTestedAt() {
        return getLongFromProperties(TESTED_AT);
    }

    /**
     * Stores an Integer, the only type getDuration reads without failing.
     */
    public Event setDuration(int totalDuration) {
        return update(DURATION, totalDuration);
    }

    public int getDuration() {
        // Reads @duration strictly as an Integer. A Long or Double there raises
        // ClassCastException, which is logged with the value, its class and all properties before
        // being rethrown. An absent value gives -1.
        try {
            return getIntFromProperties(DURATION);
        }
        catch (ClassCastException e) {
            LOG.error("ClassCastException occurred while retrieving duration. Value of 'duration' is : {}. Of type: {}. Event properties: {}, Stacktrace: {}", get(DURATION), get(DURATION).getClass(), getProperties(), e);
            throw e;
        }
    }

    public String getResult() {
        return (String) get(RESULT);
    }

    public Event setResult(String result) {
        return update(RESULT, result);
    }

    public String getFirstError() {
        return (String) get(FIRST_ERROR);
    }

    public Event setFirstError(String firstError) {
        return update(FIRST_ERROR, firstError);
    }

    public long getTotalNumberOfRequests() {
        return getLongFromProperties(NUMBER_OF_REQUESTS_TOTAL);
    }

    public Event setTotalNumberOfRequests(long totalNumberOfRequests) {
        return update(NUMBER_OF_REQUESTS_TOTAL, totalNumberOfRequests);
    }

    public Event setTotalNumberOfOkRequests(long totalNumberOfOkRequests) {
        return update(NUMBER_OF_REQUESTS_OK, totalNumberOfOkRequests);
    }

    public long getTotalNumberOfOkRequests() {
        return getLongFromProperties(NUMBER_OF_REQUESTS_OK);
    }

    public Event setTotalNumberOfNotOkRequests(long totalNumberOfNotOkRequests) {
        return update(NUMBER_OF_REQUESTS_KO, totalNumberOfNotOkRequests);
    }

    public long getTotalNumberOfNotOkRequests() {
        return getLongFromProperties(NUMBER_OF_REQUESTS_KO);
    }

    public Event setMinResponseTime(long minResponseTime) {
        return update(MIN_RESPONSE_TIME_TOTAL, minResponseTime);
    }

    public long getMinResponseTime() {
        return getLongFromProperties(MIN_RESPONSE_TIME_TOTAL);
    }

    public Event setMinResponseTimeOk(long minResponseTimeOk) {
        return update(MIN_RESPONSE_TIME_OK, minResponseTimeOk);
    }

    public long getMinResponseTimeOk() {
        return getLongFromProperties(MIN_RESPONSE_TIME_OK);
    }

    public Event setMinResponseTimeNotOk(long minResponseTimeNotOk) {
        return update(MIN_RESPONSE_TIME_KO, minResponseTimeNotOk);
    }

    public long getMinResponseTimeNotOk() {
        return getLongFromProperties(MIN_RESPONSE_TIME_KO);
    }

    public Event setMaxResponseTime(long maxResponseTime) {
        return update(MAX_RESPONSE_TIME_TOTAL, maxResponseTime);
    }

    public long getMaxResponseTime() {
        return getLongFromProperties(MAX_RESPONSE_TIME_TOTAL);
    }

    public Event setMaxResponseTimeOk(long maxResponseTimeOk) {
        return update(MAX_RESPONSE_TIME_OK, maxResponseTimeOk);
    }

    public long getMaxResponseTimeOk() {
        return getLongFromProperties(MAX_RESPONSE_TIME_OK);
    }

    public Event setMaxResponseTimeNotOk(long maxResponseTimeNotOk) {
        return update(MAX_RESPONSE_TIME_KO, maxResponseTimeNotOk);
    }

    public long getMaxResponseTimeNotOk() {
        return getLongFromProperties(MAX_RESPONSE_TIME_KO);
    }

    public Event setMeanResponseTime(long meanResponseTime) {
        return update(MEAN_RESPONSE_TIME_TOTAL, meanResponseTime);
    }

    public long getMeanResponseTime() {
        return getLongFromProperties(MEAN_RESPONSE_TIME_TOTAL);
    }

    public Event setMeanResponseTimeOk(long meanResponseTimeOk) {
        return update(MEAN_RESPONSE_TIME_OK, meanResponseTimeOk);
    }

    public long getMeanResponseTimeOk() {
        return getLongFromProperties(MEAN_RESPONSE_TIME_OK);
    }

    public Event setMeanResponseTimeNotOk(long meanResponseTimeNotOk) {
        return update(MEAN_RESPONSE_TIME_KO, meanResponseTimeNotOk);
    }

    public long getMeanResponseTimeNotOk() {
        return getLongFromProperties(MEAN_RESPONSE_TIME_KO);
    }

    /**
     * The double getters cast straight to Double, so a stored Integer or Long raises
     * ClassCastException; an absent value gives -1.0.
     */
    public double getStandardDeviation() {
        return getDoubleFromProperties(STANDARD_DEVIATION_TOTAL);
    }

    public Event setStandardDeviation(double standardDeviation) {
        return update(STANDARD_DEVIATION_TOTAL, standardDeviation);
    }

    public double getStandardDeviationOk() {
        return getDoubleFromProperties(STANDARD_DEVIATION_OK);
    }

    public Event setStandardDeviationOk(double standardDeviationOk) {
        return update(STANDARD_DEVIATION_OK, standardDeviationOk);
    }

    public double getStandardDeviationNotOk() {
        return getDoubleFromProperties(STANDARD_DEVIATION_KO);
    }

    public Event setStandardDeviationNotOk(double standardDeviationNotOk) {
        return update(STANDARD_DEVIATION_KO, standardDeviationNotOk);
    }

    public Event setSimulationName(String simulationName) {
        return update(SIMULATION_NAME, simulationName);
    }

    public String getSimulationName() {
        return (String) get(SIMULATION_NAME);
    }

    public Event setFailureReason(String message) {
        // Stored under the unprefixed key failureReason, which has no constant in this class.
        return update("failureReason", message);
    }

    public String getTestRunId() {
        // Uses toString rather than a cast, so a non-String run id is still returned as text. A
        // missing one raises IllegalArgumentException with the event's properties in the message.
        Object testRunId = get(RUN_ID);
        if (testRunId == null) {
            throw new IllegalArgumentException("Event malformed, no valid runId: " + toString());
        }
        return testRunId.toString();
    }

    public Event setTestRunId(String testRunId) {
        // Only null and "" are rejected; a blank string such as " " is accepted.
        if (testRunId == null || testRunId.isEmpty()) {
            throw new IllegalArgumentException("testRunId must be non empty.");
        }
        return update(RUN_ID, testRunId);
    }

    public Event setRunKey(String runKey) {
        if (runKey == null || runKey.isEmpty()) {
            throw new IllegalArgumentException("runKey must be non empty.");
        }
        return update(RUN_KEY, runKey);
    }

    public String getRunKey() {
        return (String) get(RUN_KEY);
    }

    /**
     * Accepts a stored Long or an Integer, widening 42 to 42L. An absent value or any other type,
     * such as a Double 3.5, gives -1.
     */
    private long getLongFromProperties(String key) {
        Object value = get(key);
        if (value != null) {
            if (value instanceof Long) {
                return (Long) value;
            } else if (value instanceof Integer) {
                return (Integer) value;
            }
        }
        return -1;
    }

    private int getIntFromProperties(String key) {
        // Casts directly, so a Long stored under the key raises ClassCastException here rather
        // than falling back to -1.
        Integer value = (Integer) get(key);
        if (value != null) {
            return value;
        }
        return -1;
    }

    private double getDoubleFromProperties(String key) {
        Double value = (Double) get(key);
        if (value != null) {
            return value;
        }
        return -1;
    }

    public Event setTags(List<String> tags) {
        // A one-entry map through updateWithProperties, with the same effect as update(TAGS,
        // tags).
        updateWithProperties(Collections.singletonMap(TAGS, tags));
        return this;
    }

    public List<String> getTags() {
        // When present, the stored list itself is returned, so changes to it alter the event. When
        // absent, a new empty list is returned and nothing is stored, so adding to it does not
        // affect the event.
        List<String> tags = (List<String>) get(TAGS);
        if (tags == null) {
            tags = Lists.newArrayList();
        }
        return tags;
    }

    // Handy factory methods

    public static Event create(String type, Object... properties) {
        // The type is set first, so a TYPE pair among the properties would override it. An odd
        // number of property arguments raises IllegalArgumentException from props.
        Event e = new Event(type);
        e.updateWithProperties(props(properties));
        return e;
    }

    public static Event createImportStartedEvent() {
        return create(TYPE_IMPORT_STARTED);
    }

    public static Event createImportStartedEvent(long testedAt) {
        // The autoboxed long is stored as a Long, which getTestedAt reads back.
        return create(TYPE_IMPORT_STARTED, Event.TESTED_AT, testedAt);
    }

    public static Event createImportFinishedEvent(int duration) {
        // The int is stored as an Integer, matching getDuration and satisfying the @duration
        // presence check for import-finished events.
        return create(TYPE_IMPORT_FINISHED, DURATION, duration);
    }

    public List<String> getHierarchy() {
        List<String> value = (List<String>) get(HIERARCHY);

        if (value != null) {
            // Returns a copy, unlike getTags, so changing the result leaves the event untouched.
            return new ArrayList<String>(value);
        } else {
            return new ArrayList<String>();
        }
    }

    public void remove(String key) {
        // Removing an absent key does nothing.
        properties.remove(key);
    }

    public boolean isFunctionalResult() {
        // Requires a type to be set, since equals is called on it.
        return getType().equals(TYPE_FUNCTIONAL_RESULT);

    }

    public boolean isResult(String result) {
        // Requires a result to be set, since equals is called on getResult's value.
        return getResult().equals(result);
    }

    private static class KeyNotFoundException extends RuntimeException {
        public KeyNotFoundException(Event event, String key) {
            // The message embeds the event's toString, listing all its properties.
            super("key [" + key + "] not found for event " + event);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so an instance of a subclass never equals a plain Event.
        if (o == null || getClass() != o.getClass()) return false;

        Event event = (Event) o;

        // Compares whole property maps, including @createdAt, so two events built from the same
        // data in different milliseconds are unequal.
        return properties.equals(event.properties);

    }

    @Override
    public int hashCode() {
        // Consistent with equals. Because the map is mutable, updating an event held in a HashSet,
        // or used as a HashMap key, changes its hash.
        return properties.hashCode();
    }

    @Override
    public String toString() {
        // Prints the sorted map, for example Event{@createdAt=1000, @type=importStarted}.
        return "Event" + getProperties();
    }
}
