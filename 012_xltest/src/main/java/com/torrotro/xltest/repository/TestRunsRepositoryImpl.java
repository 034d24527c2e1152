/*
 * Rebuilds test runs from lifecycle events fetched through EventRepository, where each run is
 * keyed by a UUID carried on its events. A run takes its start from an executionStarted event, or
 * else from an importStarted event. It takes its finish from executionFinished or else
 * importFinished, its parameters from the start and finish events, and its verdict from a
 * qualificationComputed event. Listing issues one range query per event type, indexes each result
 * by run id and assembles one TestRun per id, newest first. Other methods find earlier or later
 * runs of the same test specification, collect matching events from them and group those events by
 * a property value.
 */
package com.torrotro.xltest.repository;

import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.service.EventRepository;
import com.torrotro.xltest.utils.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class TestRunsRepositoryImpl implements TestRunsRepository {
    private static Logger LOG = LoggerFactory.getLogger(TestRunsRepository.class);
    /**
     * Handed to every TestRun built by getTestRun and getTestRuns so the run can later query its
     * own events.
     */
    private final EventRepository eventRepository;

    @Autowired
    public TestRunsRepositoryImpl(EventRepository eventRepository) {
        this.eventRepository = eventRepository;
    }

    @Override
    public TestRun getTestRun(String testRunId) {
        return getTestRun(UUID.fromString(testRunId));
    }

    @Override
    public TestRun getTestRun(UUID testRunId) {
        // A throwaway run is built only to reuse its getEvents lookup, which needs the repository
        // set first.
        TestRun tempTestRun = new TestRun(testRunId);
        tempTestRun.setEventRepository(eventRepository);

        // Each lookup keeps only the first event of its type, or null if there is none;
        // createTestRun throws if both executionStarted and importStarted come back null.
        Event executionStartedEvent = getEventFromTestRun(tempTestRun, "executionStarted");
        Event importStartedEvent = getEventFromTestRun(tempTestRun, "importStarted");
        Event importFinishedEvent = getEventFromTestRun(tempTestRun, "importFinished");
        Event executionFinishedEvent = getEventFromTestRun(tempTestRun, "executionFinished");
        Event qualificationEvent = getEventFromTestRun(tempTestRun, "qualificationComputed");

        TestRun testRun = createTestRun(testRunId, executionStartedEvent, importStartedEvent, importFinishedEvent, executionFinishedEvent, qualificationEvent);
        // createTestRun returns a run without a repository, so it is attached here before
        // returning.
        testRun.setEventRepository(eventRepository);
        return testRun;
    }

    @Override
    public TestRun getTestRunFromEvents(List<Event> events) {
        Event executionStartedEvent = null;
        Event executionFinishedEvent = null;
        Event importStartedEvent = null;
        Event importFinishedEvent = null;
        Event qualificationEvent = null;
        UUID testRunId = null;

        // The run id comes from the first event in the list. executionStarted and importStarted
        // keep the first match, while the finished, importFinished and qualification slots keep
        // the last match. For example, [executionStarted A, executionFinished B, executionFinished
        // C] yields start A and finish C.
        for (Event event : events) {
            String type = event.getType();
            if (testRunId == null) {
                testRunId = event.getTestRunId();
            }

            if ("executionStarted".equals(type) && executionStartedEvent == null) {
                executionStartedEvent = event;

            } else if ("executionFinished".equals(type)) {
                executionFinishedEvent = event;

            } else if ("importStarted".equals(type) && importStartedEvent == null) {
                importStartedEvent = event;

            } else if ("importFinished".equals(type)) {
                importFinishedEvent = event;

            } else if ("qualificationComputed".equals(type)) {
                qualificationEvent = event;
            }
        }

        // An empty list leaves the id and every event null, so createTestRun throws
        // NoTestRunFoundException. Unlike getTestRun, no event repository is attached to the
        // result.
        return createTestRun(testRunId, executionStartedEvent, importStartedEvent, importFinishedEvent, executionFinishedEvent, qualificationEvent);
    }

    private Event getEventFromTestRun(TestRun testRun, String eventType) {
        Map<String, String> queryParameters = new HashMap<>();
        queryParameters.put("type", eventType);
        List<Event> events = testRun.getEvents(queryParameters);
        // A null result and an empty list are treated alike.
        if (events == null || events.size() < 1) return null;
        return events.get(0);
    }

    @Override
    public Collection<TestRun> getAllTestRuns() {
        // With no filters, getTestRuns covers everything from epoch 0 up to now.
        return getTestRuns(Collections.emptyMap());
    }

    /**
     * Both bounds are inclusive. For example, start 100, end 200 and {type=importStarted} give:
     * timestamp:>=100 AND timestamp:<=200 AND type:"importStarted".
     */
    private String constructQuery(long startTime, long endTime, Map queryParameters) {
        return constructSearchQuery("timestamp:>=" + startTime + " AND timestamp:<=" + endTime, queryParameters);
    }

    private String constructSearchQuery(String query, Map queryParameters) {
        for (Object key : queryParameters.keySet()) {
            // Values must be Strings or null, since each is cast. A null value is not escaped and
            // concatenates as the text null. Extra terms follow the map's iteration order.
            String value = (String) queryParameters.get(key);
            // escape backslashes and quotes so the value stays inside the quoted phrase
            if (value != null) {
                // Backslashes are doubled before quotes are escaped; reversing the order would
                // double the backslashes just added for quotes. For example, a"b becomes a\"b.
                value = value.replace("\\", "\\\\").replace("\"", "\\\"");
            }
            query += " AND " + key + ":\"" + value + "\"";
        }
        return query;
    }

    private List<Event> getEventsBetweenByType(long startTime, long endTime, String eventType, Map queryParameters) {
        // Copying leaves the caller's map untouched, and the put replaces any type key the caller
        // supplied.
        Map<String, String> startTestRunQuery = new HashMap<>(queryParameters);
        startTestRunQuery.put("type", eventType);
        String query = constructQuery(startTime, endTime, startTestRunQuery);
        LOG.info("Querying ES with: {} for events in a timerange filtered by query params", query);
        return eventRepository.query(query);
    }

    @Override
    public List<TestRun> getTestRuns(Map queryParameters) {
        // Epoch 0 widened to long, so the default window spans all stored history up to this
        // instant.
        int startTime = 0;
        long endTime = System.currentTimeMillis();
        return getTestRuns(queryParameters, startTime, endTime);
    }

    public List<TestRun> getTestRunsBetween(long startTime, long endTime) {
        // min and max normalise a reversed range, so (500, 100) queries 100 to 500.
        return getTestRuns(Collections.<String, String>emptyMap(), Math.min(startTime, endTime), Math.max(startTime, endTime));
    }

    /**
     * Five separate queries share the same range and filters, one per event type. Each result is
     * reduced to one event per run id.
     */
    public List<TestRun> getTestRuns(Map queryParameters, long startTime, long endTime) {
        List<Event> allStartEventsAsList = getEventsBetweenByType(startTime, endTime, "executionStarted", queryParameters);
        Map<UUID, Event> startEvents = getAllEventsAsMap(allStartEventsAsList);

        List<Event> allImportStartedEvents = getEventsBetweenByType(startTime, endTime, "importStarted", queryParameters);
        Map<UUID, Event> importStartedEvents = getAllEventsAsMap(allImportStartedEvents);

        List<Event> allImportFinishedEvents = getEventsBetweenByType(startTime, endTime, "importFinished", queryParameters);
        Map<UUID, Event> importFinishedEvents = getAllEventsAsMap(allImportFinishedEvents);

        List<Event> allFinishTestRunEvents = getEventsBetweenByType(startTime, endTime, "executionFinished", queryParameters);
        Map<UUID, Event> finishTestRunEvents = getAllEventsAsMap(allFinishTestRunEvents);

        List<Event> allQualificationEvents = getEventsBetweenByType(startTime, endTime, "qualificationComputed", queryParameters);
        Map<UUID, Event> qualificationEvents = getAllEventsAsMap(allQualificationEvents);

        // Only ids that have an executionStarted or importStarted event in the range become runs.
        // Ids with only finish or qualification events are dropped, which also keeps createTestRun
        // from throwing.
        Set<UUID> allUuids = getAllUuids(startEvents, importStartedEvents);

        List<TestRun> testRuns = new ArrayList<>();
        for (UUID uuid : allUuids) {
            Event startEvent = startEvents.get(uuid);
            Event importStarted = importStartedEvents.get(uuid);
            Event importFinished = importFinishedEvents.get(uuid);
            Event finishTestRunEvent = finishTestRunEvents.get(uuid);
            Event qualificationEvent = qualificationEvents.get(uuid);
            TestRun testRun = createTestRun(uuid, startEvent, importStarted, importFinished, finishTestRunEvent, qualificationEvent);
            testRun.setEventRepository(eventRepository);
            testRuns.add(testRun);
        }

        // Newest start first; a missing start time is treated as epoch 0 and so sorts after dated
        // runs.
        Collections.sort(testRuns, new Comparator<TestRun>() {
            @Override
            public int compare(TestRun o1, TestRun o2) {
                Date startTime1 = o1.getStartTime() != null ? o1.getStartTime() : new Date(0);
                Date startTime2 = o2.getStartTime() != null ? o2.getStartTime() : new Date(0);
                return startTime2.compareTo(startTime1);
            }
        });

        return testRuns;
    }

    private Set<UUID> getAllUuids(Map<UUID, Event> startEvents, Map<UUID, Event> importStartedEvents) {
        Set<UUID> allUuids = new HashSet<>();
        allUuids.addAll(startEvents.keySet());
        allUuids.addAll(importStartedEvents.keySet());
        return allUuids;
    }

    /**
     * A later event with the same run id overwrites an earlier one, so the last one in list order
     * wins.
     */
    private Map<UUID, Event> getAllEventsAsMap(List<Event> events) {
        Map<UUID, Event> map = new HashMap<>();
        for (Event event : events) {
            map.put(event.getTestRunId(), event);
        }
        return map;
    }

    /**
     * Keys left out of a run's parameter map; every other property of the start and finish events
     * becomes a parameter.
     */
    private static final Set<String> standardProps = new HashSet<>(Arrays.asList(
            "timestamp",
            "testSpecification",
            "runId",
            "type"
    ));

    /**
     * Start precedence: an executionStarted event uses its timestamp, otherwise an importStarted
     * event uses its lastModified property. If neither is given, NoTestRunFoundException is
     * thrown.
     */
    private TestRun createTestRun(UUID uuid, Event startEvent, Event importStartedEvent, Event importFinishedEvent, Event finishEvent, Event qualificationEvent) {
        TestRun testRun = new TestRun(uuid);
        if (startEvent != null) {
            testRun.setTestSpecificationName((String) startEvent.get("testSpecification"));
            testRun.setStartTime(new Date(((Number) startEvent.get("timestamp")).longValue()));
        } else if (importStartedEvent != null) {
            testRun.setTestSpecificationName((String) importStartedEvent.get("testSpecification"));
            testRun.setStartTime(new Date(((Number) importStartedEvent.get("lastModified")).longValue()));
        } else {
            throw new NoTestRunFoundException("Can't populate TestRun from these executionStarted or importStarted events. Both could not be found");
        }

        // A finish event without a timestamp falls through to importFinished. If neither has one,
        // the finished time stays unset.
        if (finishEvent != null && finishEvent.get("timestamp") != null) {
            testRun.setFinishedTime(new Date(((Number) finishEvent.get("timestamp")).longValue()));
        } else if (importFinishedEvent != null && importFinishedEvent.get("timestamp") != null) {
            testRun.setFinishedTime(new Date(((Number) importFinishedEvent.get("timestamp")).longValue()));
        }

        // Start-event properties go in first and finish-event properties second, so a key present
        // in both keeps the finish value. Import events add no parameters.
        Map<String, Object> parameters = new HashMap<>();
        if (startEvent != null) {
            for (String key : startEvent.getProperties().keySet()) {
                if (!standardProps.contains(key)) {
                    parameters.put(key, startEvent.get(key));
                }
            }
        }
        if (finishEvent != null) {
            for (String key : finishEvent.getProperties().keySet()) {
                if (!standardProps.contains(key)) {
                    parameters.put(key, finishEvent.get(key));
                }
            }
        }
        testRun.setParameters(parameters);
        // qualification must be a Boolean. failureReason defaults to the empty string when the
        // event lacks it.
        if (qualificationEvent != null) {
            testRun.setQualificationResult((Boolean) qualificationEvent.get("qualification"));
            String failureReason = "";
            if (qualificationEvent.hasProperty("failureReason")) {
                failureReason = (String) qualificationEvent.get("failureReason");
            }
            testRun.setFailureReason(failureReason);
        }
        return testRun;
    }

    /**
     * Runs of the same specification that started strictly before this one, newest first, up to
     * max.
     */
    public List<TestRun> getPreviousRuns(TestRun testRun, int max) {
        return getSimilarRunsSortedInTime(testRun, max, getReverseComparator(), true);
    }

    /**
     * Runs of the same specification that started strictly after this one, oldest first, up to
     * max.
     */
    public List<TestRun> getLaterRuns(TestRun testRun, int max) {
        return getSimilarRunsSortedInTime(testRun, max, getNormalComparator(), false);
    }

    /**
     * No type filter is added here, and every property value must be a String or null because of
     * the cast in constructSearchQuery.
     */
    public List<Event> getEventsBetween(long startTime, long endTime, Map<String, Object> eventProperties) {
        String query = constructQuery(startTime, endTime, eventProperties);
        return eventRepository.query(query);
    }

    /**
     * Expects epoch milliseconds as text and truncates to midnight in the JVM default zone. A
     * blank string returns null silently, while a non-numeric one is logged and returns null.
     */
    public Date parseDateString(String dateString) {
        if (StringUtils.hasText(dateString)) {
            try {
                DateTime dateTime = new DateTime(Long.parseLong(dateString));
                return dateTime.withTimeAtStartOfDay().toDate();
            } catch (Exception e) {
                LOG.error("Unable to convert dateString (expected to be timestamp) [" + dateString + "] into Date.");
                return null;
            }
        }
        return null;
    }

    @Override
    public Date makeStartDateIfProvided(String dateString) {
        Date result = parseDateString(dateString);
        if (result == null) {
            // Fallback start is midnight two weeks before today.
            result = new DateTime().minusWeeks(2).withTimeAtStartOfDay().toDate();
        }
        return result;
    }

    @Override
    public Date makeEndDateIfProvided(String dateString) {
        Date result = parseDateString(dateString);
        if (result == null) {
            // Fallback end is the current instant, not truncated to a day.
            result = new Date();
        }
        return result;
    }

    /**
     * Loads every stored run, filters by equal specification name in memory, sorts with the given
     * comparator and takes matches in that order.
     */
    private List<TestRun> getSimilarRunsSortedInTime(TestRun testRun, int max, Comparator<TestRun> comparator, boolean before) {
        Collection<TestRun> allTestRuns = getAllTestRuns();
        String testSpecificationId = testRun.getTestSpecificationName();
        List<TestRun> allTestRunsWithTheSameReference = new ArrayList<>();
        for (TestRun tr: allTestRuns) {
            // The given run's specification name must be non-null, since equals is called on it.
            if (testSpecificationId.equals(tr.getTestSpecificationName()))
                allTestRunsWithTheSameReference.add(tr);
        }
        Collections.sort(allTestRunsWithTheSameReference, comparator);
        List<TestRun> similarRunsSortedInTime = new ArrayList<>();
        Date startTime = testRun.getStartTime();
        int cnt = 0;
        for (TestRun tr: allTestRunsWithTheSameReference) {
            if (beforeOrAfter(startTime, tr, before)) {
                similarRunsSortedInTime.add(tr);
                cnt++;
            }
            // The check runs after each candidate. With a max of zero or less, the loop stops
            // after the first run examined, so at most one run is returned.
            if (cnt>=max) break;
        }
        LOG.debug("I got " + similarRunsSortedInTime.size() + " similar runs");
        return similarRunsSortedInTime;
    }

    /**
     * The comparison is strict, so the given run and any run with the same start time are
     * excluded.
     */
    private boolean beforeOrAfter(Date startTime, TestRun testRun, boolean before) {
        if (before) {
            return testRun.getStartTime().before(startTime);
        }
        else return testRun.getStartTime().after(startTime);
    }

    /**
     * Ascending by start time; both runs need a non-null start time.
     */
    private Comparator<TestRun> getNormalComparator() {
        Comparator<TestRun> comparator = new Comparator<TestRun>() {
            @Override
            public int compare(TestRun r1, TestRun r2) {
                return r1.getStartTime().compareTo(r2.getStartTime());
            }
        };
        return comparator;
    }

    /**
     * Descending by start time, so the newest runs come first.
     */
    private Comparator<TestRun> getReverseComparator() {
        Comparator<TestRun> comparator = new Comparator<TestRun>() {
            @Override
            public int compare(TestRun r1, TestRun r2) {
                return r2.getStartTime().compareTo(r1.getStartTime());  // reverse order
            }
        };
        return comparator;
    }

    /**
     * Collects, from up to max earlier runs, the events that share the given event's values for
     * each named property.
     */
    public List<Event> getCorrespondingEventsFromOlderRuns(TestRun testRun, Event event, int max, String... matchingProperties) {
        List<Event> events = new ArrayList<>();

        List<TestRun> previousRuns = getPreviousRuns(testRun, max);
        LOG.debug("While getting events from max " + max + " previous Runs, I got " + previousRuns.size() + " such runs");

        Map queryParameters = makeQueryParameters(event, matchingProperties);

        for (TestRun previousRun : previousRuns) {
            List<Event> eventsOfPreviousRun = previousRun.getEvents(queryParameters);
            LOG.debug("Found " + eventsOfPreviousRun.size() + " events with matching properties in a previous run");
            events.addAll(eventsOfPreviousRun);
        }
        LOG.debug("Found " + events.size() + " CorrespondingEventsFromOlderRuns.");

        return events;
    }

    /**
     * Each value is read from the event, so a property the event lacks is queried with a null
     * value. With no names given, the map is empty.
     */
    private Map makeQueryParameters(Event event, String... matchingProperties) {
        Map queryParameters = new HashMap();
        if (matchingProperties != null && matchingProperties.length != 0) {
            for (int i=0; i<matchingProperties.length;i++) {
                String propertyKey = matchingProperties[i];
                queryParameters.put(propertyKey, event.get(propertyKey)) ;
            }
        }
        return queryParameters;
    }

    /**
     * The previous runs stay newest first, and this run is appended at the end rather than sorted
     * in.
     */
    public List<TestRun> getPreviousRunsIncludingThisOne(TestRun testRun, int max) {
        List<TestRun> runs = getPreviousRuns(testRun, max);
        runs.add(testRun);
        return runs;
    }

    /**
     * Same matching as getCorrespondingEventsFromOlderRuns, but over a caller-supplied list of
     * runs instead of looked-up previous ones.
     */
    public List<Event> getCorrespondingEventsFromOtherRuns(Event event, List<TestRun> otherRuns, String... matchingProperties) {
        List<Event> events = new ArrayList<>();

        Map queryParameters = makeQueryParameters(event, matchingProperties);

        for (TestRun previousRun : otherRuns) {
            List<Event> eventsOfPreviousRun = previousRun.getEvents(queryParameters);
            LOG.debug("Found " + eventsOfPreviousRun.size() + " events with matching properties in a previous run");
            events.addAll(eventsOfPreviousRun);
        }
        LOG.debug("Found " + events.size() + " CorrespondingEventsFromOlderRuns");

        return events;
    }

    /**
     * Each matchingKVs entry is "key:value". The entries become a probe event whose keys are the
     * properties to match. Results are grouped by the String value of mapProperty, and events
     * lacking it share the null key.
     */
    public Map<String, List<Event>> getEventsFromRunsAsMapGroupedBy(String mapProperty, List<TestRun> runs, String... matchingKVs) {

        Map<String, Object> properties = makeEventProperties(matchingKVs);

        Set<String> keySet = properties.keySet();
        String matchingProperties[] = keySet.toArray(new String[keySet.size()]);

        Event event = new Event(properties);

        List<Event> allEvents = getCorrespondingEventsFromOtherRuns(event, runs, matchingProperties);

        Map<String, List<Event>> map = new HashMap<>();
        for (Event e : allEvents) {
            String groupByValue = (String) e.get(mapProperty);
            if (map.get(groupByValue) == null) {
                map.put(groupByValue, new ArrayList<Event>());
            }
            map.get(groupByValue).add(e);
        }

        return orderEventsByTimeStampNewestOnTop(map);
    }

    /**
     * Same as the variant above, except the group key is mapProperty trimmed to its first level
     * segments by cutAtLevel.
     */
    public Map<String, List<Event>> getEventsFromRunsAsMapGroupedBy(String mapProperty, int level, List<TestRun> runs, String... matchingKVs) {

        Map<String, Object> properties = makeEventProperties(matchingKVs);

        Set<String> keySet = properties.keySet();
        String matchingProperties[] = keySet.toArray(new String[keySet.size()]);

        Event event = new Event(properties);

        List<Event> allEvents = getCorrespondingEventsFromOtherRuns(event, runs, matchingProperties);

        Map<String, List<Event>> map = new HashMap<>();
        for (Event e : allEvents) {
            String groupByValue = cutAtLevel((String)e.get(mapProperty), level);
            if (map.get(groupByValue) == null) {
                map.put(groupByValue, new ArrayList<Event>());
            }
            map.get(groupByValue).add(e);
        }

        return orderEventsByTimeStampNewestOnTop(map);
    }

    /**
     * Sorts each group's list in place and returns the same map instance.
     */
    private Map<String, List<Event>> orderEventsByTimeStampNewestOnTop(Map<String, List<Event>> map) {
        for (String key : map.keySet()) {
            // Compares timestamps in reverse order, newest first. A pair that cannot be compared counts as equal
            // instead of failing the sort.
            Collections.sort(map.get(key), new Comparator<Event>() {
                @Override
                public int compare(Event r1, Event r2) {
                    // Declared outside the try so the log line can still report them after a
                    // failed cast or a null timestamp.
                    Comparable t1 = null;
                    Comparable t2 = null;
                    try {
                        t1 = (Comparable) r1.get("timestamp");
                        t2 = (Comparable) r2.get("timestamp");
                        return t2.compareTo(t1);
                    } catch (Exception e) {
                        LOG.error("t1: {} can't be compared to {}. t1 class: {}", t1, t2);
                    }
                    return 0;
                }
            });
        }
        return map;
    }

    private String cutAtLevel(String pageName, int level) {
        // cut pageName at level
        if (pageName == null) return null;
        // Example: "a;bb;c" at level 2 sums 2 + 3 = 5 and takes "a;bb;", then the trailing
        // separator is dropped to give "a;bb". Level 3 clamps 7 to the length of 6 and keeps
        // "a;bb;c". Level 0 gives the empty string, and a level above the segment count returns
        // the input unchanged.
        String[] parts = pageName.split(";");
        if (parts == null || level > parts.length) return pageName;
        int index = 0;
        for (int i=0; i< level; i++) {
            index += parts[i].length()+1;
        }
        String result = pageName.substring(0, Math.min(index, pageName.length()));
        if (result.endsWith(";")) result = result.substring(0, result.length()-1);
        return result;
    }

    /**
     * Values stay Strings. A repeated key keeps the value from the later entry.
     */
    private Map<String, Object> makeEventProperties(String[] matchingKVs) {
        Map<String, Object> eventProperties = new HashMap<>();
        for (int i = 0; i < matchingKVs.length; i++) {
            Pair p = parseKV(matchingKVs[i]);
            eventProperties.put(p.getKey(), p.getValue());
        }
        return eventProperties;
    }

    /**
     * Splits at the first colon, so "a:b:c" yields key a and value "b:c". Each entry must contain
     * a colon, or substring throws.
     */
    private Pair parseKV(String kv) {
        String key = kv.substring(0, kv.indexOf(':'));
        String value = kv.substring(key.length() + 1);
        return new Pair(key, value);
    }
}
