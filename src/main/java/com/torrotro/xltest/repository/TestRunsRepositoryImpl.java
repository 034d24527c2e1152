/*
 * Builds test runs and event lists from an event store by composing query strings (an inclusive
 * timestamp range plus AND-ed field clauses) and passing them to EventRepository. A run is
 * identified by the runId on its events: getTestRun fetches every event with that runId from epoch
 * to now and wraps them in TestRunImpl. Run listings first find executionStarted and importStarted
 * events in a range and take the union of their run ids. They then load each run with its own
 * further query. Previous and later run lookups load all runs of a specification, sort and filter
 * them against a reference start time, and cap the count.
 */
package com.torrotro.xltest.repository;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.domain.TestRunImpl;
import com.torrotro.xltest.service.EventRepository;
import com.torrotro.xltest.utils.Pair;

import java.util.ArrayList;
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

import org.elasticsearch.index.query.AndFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class TestRunsRepositoryImpl implements TestRunsRepository {

    private static Logger LOG = LoggerFactory.getLogger(TestRunsRepositoryImpl.class);

    /**
     * Every query in this class goes through this repository; the class itself keeps no other
     * state.
     */
    private final EventRepository eventRepository;

    @Autowired
    public TestRunsRepositoryImpl(EventRepository eventRepository) {
        this.eventRepository = eventRepository;
    }

    @Override
    public TestRun getTestRun(String testRunId) {
        // UUID.fromString throws IllegalArgumentException for a malformed id string before any
        // query is made.
        return getTestRun(UUID.fromString(testRunId));
    }

    @Override
    public TestRun getTestRun(UUID testRunId) {
        // With an empty property map, the only filters are runId and the epoch-to-now range. A
        // TestRunImpl is returned even when the list is empty, so this method does not return
        // null.
        List<Event> events = getEventsForRunId(testRunId, Collections.<String, Object>emptyMap());
        return new TestRunImpl(events);
    }

    private String constructQuery(final long startTime, final long endTime, final Map queryParameters) {
        // Both bounds are inclusive. For example, 100 and 200 give "timestamp:>=100 AND
        // timestamp:<=200", and the parameter clauses are appended after it.
        return constructSearchQuery("timestamp:>=" + startTime + " AND timestamp:<=" + endTime, queryParameters);
    }

    /**
     * Appends one " AND key:..." clause per map entry to the given base query. A String value with
     * text becomes a quoted phrase, for example {type: "executionStarted"} adds ' AND
     * type:"executionStarted"'. Blank strings and values that are neither String nor Collection
     * are skipped silently. Clause order follows the map's key iteration, which does not change
     * the meaning because all clauses are joined with AND.
     */
    public static String constructSearchQuery(final String query, final Map queryParameters) {
        StringBuilder queryBuilder = new StringBuilder(query);
        for (Object key : queryParameters.keySet()) {
            if (queryParameters.get(key) instanceof String) {
                final String value = (String) queryParameters.get(key);
                if (StringUtils.hasText(value)) {
                    // escape backslashes and quotes so the value stays inside the quoted phrase
                    final String escapedValue = value.replace("\\", "\\\\").replace("\"", "\\\"");
                    queryBuilder.append(" AND " + key + ":\"" + escapedValue + "\"");
                }
            } else if (queryParameters.get(key) instanceof Collection) {
                // Collection elements are joined with AND inside parentheses, without quoting or
                // escaping. ["x", "y"] gives " AND key:(x AND y)", and an empty collection gives "
                // AND key:()".
                queryBuilder.append(" AND " + key + ":(");
                Collection<String> collection = (Collection<String>) queryParameters.get(key);
                queryBuilder.append(Joiner.on(" AND ").join(collection)).append(")");
            }
        }
        LOG.debug("constructSearchQuery(): {}", queryBuilder);
        return queryBuilder.toString();
    }


    private List<Event> getEventsBetweenByType(long startTime, long endTime, String eventType, Map<String, String> queryParameters) {
        // The copy keeps the caller's map unchanged, and putting "type" replaces any type value
        // the caller supplied.
        Map<String, String> startTestRunQuery = new HashMap<>(queryParameters);
        startTestRunQuery.put("type", eventType);
        final String query = constructQuery(startTime, endTime, startTestRunQuery);
        LOG.info("Querying ES with: {} for events in a timerange filtered by query params", query);
        return eventRepository.query(query);
    }

    /**
     * Only builds the type, specification and time-range filter; which single event counts as
     * latest is decided by fetchLatest.
     */
    @Override
    public Event getLatestEventOfType(final String testSpecification, final String eventType, long fromDate, long endDate) {
        Map<String, String> latestEventsQuery = new HashMap<String, String>();
        latestEventsQuery.put("type", eventType);
        latestEventsQuery.put("testSpecification", testSpecification);
        final String query = constructQuery(fromDate, endDate, latestEventsQuery);
        return eventRepository.fetchLatest(query);
    }

    public Event getLatestEventOfTypeAndRunId(final String testSpecification, final String eventType, final UUID runId, long fromDate, long endDate) {
        Map<String, String> latestEventsQuery = new HashMap<String, String>();
        latestEventsQuery.put("type", eventType);
        latestEventsQuery.put("testSpecification", testSpecification);
        // runId must be non-null, because toString is called on it here.
        latestEventsQuery.put("runId", runId.toString());
        final String query = constructQuery(fromDate, endDate, latestEventsQuery);
        return eventRepository.fetchLatest(query);
    }

    @Deprecated
    private List<TestRun> getTestRuns(Map queryParameters) {
        // Zero is the epoch, so this searches everything up to the current time. The int is
        // widened to long by the call.
        int startTime = 0;
        long endTime = System.currentTimeMillis();
        return getTestRuns(queryParameters, startTime, endTime);
    }

    /**
     * Uses the current time as the end of the search window.
     */
    @Override
    public TestRun getLatestTestRun(String testSpecification, long fromDate) {return getLatestTestRun(testSpecification, fromDate, System.currentTimeMillis());}

    /**
     * Takes the newer of the latest execution start and the latest import start. On equal
     * timestamps the import run is chosen, because the execution branch needs a strictly greater
     * timestamp. Returns null when neither event exists in the window.
     */
    @Override
    public TestRun getLatestTestRun(String testSpecification, long fromDate, long endDate) {
        LOG.debug("getLatestTestRun: testSpecification={} from={} to={}", testSpecification, fromDate, endDate);
        final Event executionStartedEvent = getLatestEventOfType(testSpecification, "executionStarted", fromDate, endDate);
        final Event importStartedEvent = getLatestEventOfType(testSpecification, "importStarted", fromDate, endDate);

        if (executionStartedEvent != null && (importStartedEvent == null || executionStartedEvent.getTimestamp() > importStartedEvent.getTimestamp())) {
            return getTestRun(executionStartedEvent.getTestRunId());
        } else if (importStartedEvent != null) {
            return getTestRun(importStartedEvent.getTestRunId());
        } else {
            return null;
        }
    }

    public List<TestRun> getTestRunsBetween(String testSpecificationName, long startTime, long endTime) {
        Map<String, String> eventsByTestSpecification = new HashMap<>();
        eventsByTestSpecification.put("testSpecification", testSpecificationName);
        // Min and max make reversed bounds work, so (500, 100) queries 100 to 500.
        return getTestRuns(eventsByTestSpecification, Math.min(startTime, endTime), Math.max(startTime, endTime));
    }

    /**
     * Makes two range queries, one per start-event type, and merges their run ids. It then issues
     * one getTestRun query per distinct id. The result is sorted newest start first.
     */
    public List<TestRun> getTestRuns(Map queryParameters, long startTime, long endTime) {
        // only search startTime - endtime for Events
        final List<Event> allStartEventsAsList = getEventsBetweenByType(startTime, endTime, "executionStarted", queryParameters);
        final Map<UUID, Event> startEvents = getAllEventsAsMap(allStartEventsAsList);

        final List<Event> allImportStartedEvents = getEventsBetweenByType(startTime, endTime, "importStarted", queryParameters);
        final Map<UUID, Event> importStartedEvents = getAllEventsAsMap(allImportStartedEvents);

        final Set<UUID> allUuids = getAllUuids(startEvents, importStartedEvents);

        List<TestRun> testRuns = new ArrayList<>();
        for (final UUID uuid : allUuids) {
            testRuns.add(getTestRun(uuid));
        }

        Collections.sort(testRuns, new Comparator<TestRun>() {
            @Override
            public int compare(TestRun o1, TestRun o2) {
                // A run without a start time is treated as starting at the epoch, so it sorts
                // after every dated run.
                final Date startTime1 = o1.getStartTime() != null ? o1.getStartTime() : new Date(0);
                final Date startTime2 = o2.getStartTime() != null ? o2.getStartTime() : new Date(0);
                return startTime2.compareTo(startTime1);
            }
        });
        return testRuns;
    }

    /**
     * A run that has both an execution start and an import start appears once, because the set
     * merges equal ids.
     */
    private Set<UUID> getAllUuids(Map<UUID, Event> startEvents, Map<UUID, Event> importStartedEvents) {
        Set<UUID> allUuids = new HashSet<>();
        allUuids.addAll(startEvents.keySet());
        allUuids.addAll(importStartedEvents.keySet());
        return allUuids;
    }

    /**
     * When several events share a runId, the later one in the list replaces the earlier. Callers
     * here use only the keys.
     */
    private Map<UUID, Event> getAllEventsAsMap(List<Event> events) {
        Map<UUID, Event> map = new HashMap<UUID, Event>();
        for (Event ev : events) {
            map.put(ev.getTestRunId(), ev);
        }
        return map;
    }


    public List<TestRun> getPreviousRuns(TestRun testRun, int max) {
        // before=true keeps runs that started strictly earlier than this run, so the run itself is
        // excluded. The reverse comparator puts the closest earlier runs first.
        return getSimilarRunsSortedInTime(testRun.getTestSpecificationName(), testRun.getStartTime(), max, getReverseComparator(), true);
    }

    @Override
    public List<TestRun> getPreviousRuns(String testSpecificationName, int max) {
        // Uses the current time as the reference, giving the most recent runs that have already
        // started.
        return getSimilarRunsSortedInTime(testSpecificationName, new Date(), max, getReverseComparator(), true);
    }

    public List<TestRun> getLaterRuns(TestRun testRun, int max) {
        // The ascending comparator lists the runs that started soonest after this one first.
        return getSimilarRunsSortedInTime(testRun.getTestSpecificationName(), testRun.getStartTime(), max, startTimeComparator, false);
    }

    public List<Event> getEventsBetween(final long startTime, final long endTime, final Map<String, Object> eventProperties) {
        // Only String and Collection property values become clauses, as constructSearchQuery
        // handles them.
        final String query = constructQuery(startTime, endTime, eventProperties);
        return eventRepository.query(query);
    }


    public List<Event> getResultEventsThatChangedFromLastRun(TestRun testRun) {

        // Only the single most recent earlier run is compared.
        List<TestRun> testRuns = getPreviousRuns(testRun, 1);
        // Returns an empty list when no earlier run is found.
        if (testRuns.size() < 1) {
            return Lists.newArrayList();
        }
        TestRun oldTestRun = testRuns.get(0);


        final Predicate<Event> containingNameAndResult = new Predicate<Event>() {
            @Override
            public boolean apply(Event event) {
                return event.hasProperty("name") && event.hasProperty("result");
            }
        };

        // Indexes each event by its "name" property. That name is the key for matching tests
        // between the two runs.
        final Function eventIndexFn = new Function<Event, String>() {
            @Override
            public String apply(Event event) {
                return event.get("name");
            }
        };


        final Collection<Event> events = Collections2.filter(testRun.getEvents(), containingNameAndResult);
        final Collection<Event> oldEvents = Collections2.filter(oldTestRun.getEvents(), containingNameAndResult);

        // Maps.uniqueIndex throws IllegalArgumentException if two filtered events in one run share
        // a name.
        Map<String, Event> events_map = Maps.uniqueIndex(events, eventIndexFn);
        Map<String, Event> oldEvents_map = Maps.uniqueIndex(oldEvents, eventIndexFn);


        List<Event> deltaEvents = new ArrayList<>(100);
        // Names present in only one of the two runs are not reported. For example, if "A" was FAIL
        // before and is PASS now it is returned, while a new test "B" is not.
        for (Event ev : events_map.values()) {
            String name = ev.get("name");
            if (oldEvents_map.containsKey(name)) {
                if (!(ev.get("result").equals(oldEvents_map.get(name).get("result")))) {
                    deltaEvents.add(ev);
                }
            }
        }
        return deltaEvents;
    }

    @Override
    public void refreshIndex() {
        // Delegates directly; callers that write events and query them at once depend on this
        // refresh happening in between.
        eventRepository.refreshIndex();
    }

    @Deprecated
    public List<Event> getEventsForRunId(final UUID testRunId, final Map<String, Object> eventProperties) {
        // A null map throws NullPointerException here. The copy protects the caller's map, and the
        // runId entry replaces any runId it held.
        Preconditions.checkNotNull(eventProperties);
        Map queryParams = new HashMap(eventProperties);
        queryParams.put("runId", testRunId.toString());
        final String query = constructQuery(0, System.currentTimeMillis(), queryParams);
        return eventRepository.query(query);
    }

    @Deprecated
    public List<Event> getEventsForRunIdWithPrefix(final UUID testRunId, final String prefix, final Map<String, Object> eventProperties) {
        LOG.debug("Returning events with prefix {}", prefix);
        List<Event> events = getEventsForRunId(testRunId, eventProperties);
        // An empty prefix returns every event of the run. Otherwise only events whose name starts
        // with the prefix are kept, and events without a name are dropped.
        if (prefix.isEmpty()) {
            return events;
        }
        List<Event> result = new ArrayList<>();
        for (Event ev : events) {
            if (ev.hasProperty("name") && ev.get("name").toString().startsWith(prefix)) {
                result.add(ev);
            }
        }
        return result;
    }


    /**
     * Loads every run of the specification from epoch to now, then sorts them with the given
     * comparator. It keeps runs strictly before or after fromDate and takes the first max.
     * Collections2.filter gives a lazy view, and limit(max).toList() copies the kept runs into an
     * immutable list.
     */
    private List<TestRun> getSimilarRunsSortedInTime(final String testSpecificationName, final Date fromDate, int max,
                                                     final Comparator<TestRun> comparator, final boolean before) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("testSpecification", testSpecificationName);
        final List<TestRun> allTestRuns = getTestRuns(queryParams);
        Collections.sort(allTestRuns, comparator);
        final Collection<TestRun> filtered = Collections2.filter(allTestRuns, new Predicate<TestRun>() {
            @Override
            public boolean apply(TestRun run) {
                return beforeOrAfter(fromDate, run, before);
            }
        });

        final ImmutableList<TestRun> similarRunsSortedInTime = FluentIterable.from(filtered).limit(max).toList();
        LOG.debug("I got {} similar runs", similarRunsSortedInTime.size());
        return similarRunsSortedInTime;
    }


    /**
     * Both the reference date and the run's start time must be non-null. Because the comparison is
     * strict, a run starting exactly at the reference time matches neither direction.
     */
    private boolean beforeOrAfter(final Date startTime, final TestRun testRun, boolean before) {
        if (before) {
            return testRun.getStartTime().before(startTime);
        } else {
            return testRun.getStartTime().after(startTime);

        }
    }


    /**
     * Orders runs newest start first and, unlike the comparator in getTestRuns, has no fallback
     * for a missing start time.
     */
    private Comparator<TestRun> getReverseComparator() {
        return new Comparator<TestRun>() {
            @Override
            public int compare(TestRun r1, TestRun r2) {
                return r2.getStartTime().compareTo(r1.getStartTime());
            }
        };
    }

    /**
     * Reads the values of the named properties from the given event. It then passes those pairs to
     * getEvents on each of up to max previous runs and concatenates the results in run order.
     */
    @Deprecated
    public List<Event> getCorrespondingEventsFromOlderRuns(final TestRun testRun, final Event event, int max, final String... matchingProperties) {
        List<Event> events = new ArrayList<Event>();
        List<TestRun> previousRuns = getPreviousRuns(testRun, max);
        LOG.debug("While getting events from max " + max + " previous Runs, I got " + previousRuns.size() + " such runs");
        Map queryParameters = makeQueryParameters(event, matchingProperties);
        for (TestRun previousRun : previousRuns) {
            final List<Event> eventsOfPreviousRun = previousRun.getEvents(queryParameters);
            LOG.debug("Found " + eventsOfPreviousRun.size() + " events with matching properties in a previous run");
            events.addAll(eventsOfPreviousRun);
        }
        LOG.debug("Found " + events.size() + " CorrespondingEventsFromOlderRuns.");
        return events;

    }

    private Map makeQueryParameters(Event event, String... matchingProperties) {
        Map queryParameters = new HashMap();
        // With no property names the map is empty, so the filter passed to each run carries no
        // conditions.
        if (matchingProperties == null || matchingProperties.length == 0) {
            return queryParameters;
        }
        for (String propertyKey : matchingProperties) {
            queryParameters.put(propertyKey, event.get(propertyKey));
        }
        return queryParameters;
    }

    /**
     * Builds an Elasticsearch match-all query narrowed by an AND filter. The filter holds the
     * fixed type "qualificationComputed" plus an exact term filter per map entry, so an empty map
     * filters by type alone. Which event is returned is decided by fetchLatestGroupBy.
     */
    @Override
    public Event getLatestEventWithProperties(Map<String, String> query) {
        AndFilterBuilder builder = FilterBuilders.andFilter();
        builder.add(FilterBuilders.typeFilter("qualificationComputed"));
        for (Map.Entry<String, String> property : query.entrySet()) {
            builder.add(FilterBuilders.termFilter(property.getKey(), property.getValue()));
        }
        final QueryBuilder queryBuilder = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), builder);
        return eventRepository.fetchLatestGroupBy(queryBuilder);
    }

    /**
     * Same matching as getCorrespondingEventsFromOlderRuns, but over a list of runs chosen by the
     * caller, with no limit on the count.
     */
    @Deprecated
    public List<Event> getCorrespondingEventsFromOtherRuns(final Event event, final List<TestRun> otherRuns, final String... matchingProperties) {
        List<Event> events = new ArrayList<Event>();
        Map queryParameters = makeQueryParameters(event, matchingProperties);
        for (TestRun previousRun : otherRuns) {
            final List<Event> eventsOfPreviousRun = previousRun.getEvents(queryParameters);
            LOG.debug("Found " + eventsOfPreviousRun.size() + " events with matching properties in a previous run");
            events.addAll(eventsOfPreviousRun);
        }
        LOG.debug("Found " + events.size() + " CorrespondingEventsFromOlderRuns");
        return events;

    }

    /**
     * make a Map<String, List<Event>> of the events, where the String is the value of mapProperty for each list
     */
    @Deprecated
    public Map<String, List<Event>> getEventsFromRunsAsMapGroupedBy(final String mapProperty, final List<TestRun> runs, final String... matchingKVs) {
        // Each matchingKVs entry is "key:value". The parsed pairs become a synthetic event, and
        // its own keys are used as the matching properties, so the filter is exactly those pairs.
        // For example, "status:FAIL" matches events whose status is FAIL.
        Map<String, Object> properties = makeEventProperties(matchingKVs);
        final Set<String> keySet = properties.keySet();
        final String[] matchingProperties = keySet.toArray(new String[keySet.size()]);
        final Event event = new Event(properties);
        final List<Event> allEvents = getCorrespondingEventsFromOtherRuns(event, runs, matchingProperties);
        final Map<String, List<Event>> map = new HashMap<String, List<Event>>();
        for (Event e : allEvents) {
            final String groupByValue = e.get(mapProperty);
            // Creates the list for a group on first use, so each key maps to every event with that
            // value, in the order the events were collected.
            if (map.get(groupByValue) == null) {
                map.put(groupByValue, new ArrayList<Event>());
            }
            map.get(groupByValue).add(e);
        }
        return orderEventsByTimeStampNewestOnTop(map);
    }

    /**
     * make a Map<String, List<Event>> of the events, where the String is the common page name prefix (level deep) for each list
     */

    @Deprecated
    public Map<String, List<Event>> getEventsFromRunsAsMapGroupedBy(final String mapProperty, final int level, final List<TestRun> runs, final String... matchingKVs) {
        // Same parsing and matching as the overload above; only the grouping key differs.
        Map<String, Object> properties = makeEventProperties(matchingKVs);
        final Set<String> keySet = properties.keySet();
        final String[] matchingProperties = keySet.toArray(new String[keySet.size()]);
        final Event event = new Event(properties);
        final List<Event> allEvents = getCorrespondingEventsFromOtherRuns(event, runs, matchingProperties);
        final Map<String, List<Event>> map = new HashMap<String, List<Event>>();
        for (Event e : allEvents) {
            // An event without the property is grouped under null.
            final String groupByValue = cutAtLevel(e.get(mapProperty), level);
            if (map.get(groupByValue) == null) {
                map.put(groupByValue, new ArrayList<Event>());
            }
            map.get(groupByValue).add(e);
        }
        return orderEventsByTimeStampNewestOnTop(map);
    }

    @Deprecated
    private Map<String, List<Event>> orderEventsByTimeStampNewestOnTop(Map<String, List<Event>> map) {
        // Sorts each group's list in place and returns the same map instance.
        for (List<Event> events : map.values()) {
            // Sorts descending by the "timestamp" property, so the newest event comes first. A
            // missing or incomparable timestamp makes the pair compare as equal.
            Collections.sort(events, new Comparator<Event>() {
                @Override
                public int compare(Event r1, Event r2) {
                    Comparable t1 = null;
                    Comparable t2 = null;
                    try {
                        t1 = (Comparable) r1.get("timestamp");
                        t2 = (Comparable) r2.get("timestamp");
                        return t2.compareTo(t1);
                    } catch (Exception e) {
                        LOG.error("t1: {} can't be compared to {}. t1 class: {}", t1, t2);
                        return 0;
                    }
                }
            });
        }
        return map;
    }

    /**
     * Returns the first level segments of a semicolon-separated name. For "A;B;C" at level 2,
     * index = (1+1)+(1+1) = 4, so substring(0,4) is "A;B;" and the trailing ";" is removed, giving
     * "A;B". At level 3, index 6 is capped at length 5, giving "A;B;C". Level 0 gives "".
     */
    @Deprecated
    private String cutAtLevel(String pageName, int level) {
        if (pageName == null) {
            return null;
        }
        String[] parts = pageName.split(";");
        // A level deeper than the number of segments returns the name unchanged. Trailing empty
        // segments are not counted, because split drops them.
        if (level > parts.length) {
            return pageName;
        }
        int index = 0;
        for (int i = 0; i < level; i++) {
            index = index + parts[i].length() + 1;
        }
        String result = pageName.substring(0, Math.min(index, pageName.length()));
        if (result.endsWith(";")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Keys repeated across the entries keep the last value.
     */
    @Deprecated
    private Map<String, Object> makeEventProperties(String[] matchingKVs) {
        Map<String, Object> eventProperties = new HashMap<String, Object>();
        for (int i = 0; i < matchingKVs.length; i++) {
            Pair p = parseKV(matchingKVs[i]);
            eventProperties.put(p.getKey(), p.getValue());
        }
        return eventProperties;
    }

    /**
     * Splits at the first colon, so "a:b:c" gives key "a" and value "b:c". An entry with no colon
     * makes indexOf return -1, and substring throws StringIndexOutOfBoundsException.
     */
    @Deprecated
    private Pair parseKV(String kv) {
        final String key = kv.substring(0, kv.indexOf(':'));
        final String value = kv.substring(key.length() + 1);
        return new Pair(key, value);
    }

    /**
     * Ascending start-time order, used for later runs. It holds no state, so the single static
     * instance can be shared by every call.
     */
    private static final Comparator<TestRun> startTimeComparator = new Comparator<TestRun>() {
        @Override
        public int compare(TestRun r1, TestRun r2) {
            return r1.getStartTime().compareTo(r2.getStartTime());
        }
    };
}
