/*
 * Rebuilds test runs, each keyed by a UUID, from stored events of five lifecycle types:
 * executionStarted, importStarted, importFinished, executionFinished and qualificationComputed.
 * Events are fetched from EventRepository, either through TestRun.getEvents or through query
 * strings built from a time range plus key:"value" clauses. createTestRun turns the chosen events
 * into a TestRun with a specification name, start and finish times and a qualification.
 * Neighbouring runs are found by loading all runs, filtering on the same specification name and
 * comparing start times. Reports are autowired by the Spring bean factory, given date bounds from
 * the query parameters, then computed against one run.
 */
package com.torrotro.xltest.repository;

import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.Report;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.domain.TestSpecification;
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
import java.util.TreeMap;
import java.util.UUID;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class TestRunsRepository {

    /**
     * Shared by all instances; logs query strings, date parse failures and result counts.
     */
    private static Logger LOG = LoggerFactory.getLogger(TestRunsRepository.class);

    /**
     * Used only in generateReport, to inject dependencies into a Report before it computes.
     */
    private final AutowireCapableBeanFactory beanFactory;
    /**
     * Runs the raw search queries, and is handed to the TestRun objects built by getTestRun and
     * getTestRuns so they can fetch their own events later.
     */
    private final EventRepository eventRepository;

    @Autowired
    public TestRunsRepository(AutowireCapableBeanFactory beanFactory, EventRepository eventRepository) {
        this.beanFactory = beanFactory;
        this.eventRepository = eventRepository;
    }

    /**
     * @return a single test run
     */
    public TestRun getTestRun(String testRunId) {
        // UUID.fromString throws IllegalArgumentException on a malformed id before any lookup is
        // made.
        return getTestRun(UUID.fromString(testRunId));
    }

    public TestRun getTestRun(UUID testRunId) {
        // A bare run holding only the id and the repository acts as a query handle, so getEvents
        // can be asked for each lifecycle type; it is discarded once the events are found.
        TestRun tempTestRun = new TestRun(testRunId);
        tempTestRun.setEventRepository(eventRepository);

        // Five separate queries, one per type; each keeps the first event returned, so which event
        // wins depends on the order the repository returns them in.
        Event executionStartedEvent = getEventFromTestRun(tempTestRun, "executionStarted");
        Event importStartedEvent = getEventFromTestRun(tempTestRun, "importStarted");
        Event importFinishedEvent = getEventFromTestRun(tempTestRun, "importFinished");
        Event executionFinishedEvent = getEventFromTestRun(tempTestRun, "executionFinished");
        Event qualificationEvent = getEventFromTestRun(tempTestRun, "qualificationComputed");

        // createTestRun throws a RuntimeException when neither executionStarted nor importStarted
        // was found, so an unknown id fails here instead of returning null.
        TestRun testRun = createTestRun(testRunId, executionStartedEvent, importStartedEvent,
                importFinishedEvent, executionFinishedEvent, qualificationEvent);

        // createTestRun builds a new object, so the repository must be attached again.
        testRun.setEventRepository(eventRepository);
        return testRun;
    }

    /**
     * Builds a run from an already fetched list without querying; unlike getTestRun, the result
     * gets no repository attached.
     */
    public TestRun getTestRunFromEvents(List<Event> events) {
        Event executionStartedEvent = null;
        Event executionFinishedEvent = null;
        Event importStartedEvent = null;
        Event importFinishedEvent = null;
        Event qualificationEvent = null;
        UUID testRunId = null;

        for (Event event : events) {
            String type = event.getType();
            // The run id comes from the first event only; ids on later events are not checked.
            if (testRunId == null) {
                testRunId = event.getTestRunId();
            }
            // Start events keep their first occurrence, while finish, importFinished and
            // qualification events keep their last. Example: executionStarted at 10 and 20,
            // executionFinished at 30 and 40 gives start event 10 and finish event 40.
            if ("executionStarted".equals(type) && executionStartedEvent == null) {
                executionStartedEvent = event;
            } else if ("executionFinished".equals(type)) {
                executionFinishedEvent = event; // Last wins.
            } else if ("importStarted".equals(type) && importStartedEvent == null) {
                importStartedEvent = event;
            } else if ("importFinished".equals(type)) {
                importFinishedEvent = event;
            } else if ("qualificationComputed".equals(type)) {
                qualificationEvent = event;
            }
        }

        // An empty list leaves the id and all events null, so createTestRun throws.
        return createTestRun(testRunId, executionStartedEvent, importStartedEvent, importFinishedEvent, executionFinishedEvent, qualificationEvent);
    }

    /**
     * Returns the first event of the given type, or null when getEvents gives null or an empty
     * list.
     */
    private Event getEventFromTestRun(TestRun testRun, String eventType) {
        Map<String, String> queryParameters = new HashMap<String, String>();
        queryParameters.put("type", eventType);
        List<Event> events = testRun.getEvents(queryParameters);

        if (events != null && events.size() >= 1) {
            return events.get(0);
        }
        return null;
    }

    /**
     * @return every single test run that is possible to retrieve
     */
    public Collection<TestRun> getAllTestRuns() {
        // With the range fixed at 0 to now, this covers only events timestamped up to the moment
        // of the call.
        return getTestRuns(Collections.emptyMap());
    }

    /**
     * Returns the latest test run for a test specification (if any).
     * @return a test run
     */
    public TestRun getMostRecentTestRun(TestSpecification testSpecification) {
        // The name is added as a testSpecification:"name" clause to each of the five event
        // queries.
        Map query = new HashMap();
        query.put("testSpecification", testSpecification.getName());

        List<TestRun> testRuns = getTestRuns(query);
        // Index 0 is the run with the latest start time, because getTestRuns sorts newest first.
        if (!testRuns.isEmpty()) {
            return testRuns.get(0);
        }
        return null;
    }

    private String constructQuery(long startTime,long endTime, Map queryParameters) {
        // Both bounds are inclusive. Example: 100, 200 and {type=executionStarted} give
        // timestamp:>=100 AND timestamp:<=200 AND type:"executionStarted".
        return constructSearchQuery("timestamp:>=" + startTime + " AND timestamp:<=" + endTime, queryParameters);
    }

    private String constructSearchQuery(String query, Map queryParameters) {
        // Clauses follow the map's iteration order; a null value is written as the word null
        // inside the quotes.
        for (Object key : queryParameters.keySet()) {
            String value = queryParameters.get(key) == null ? null : queryParameters.get(key).toString();
            // escape backslashes and quotes so the value stays inside the quoted phrase
            if (value != null) {
                // Example: a\b"c becomes a\\b\"c. Backslashes go first, otherwise the backslash
                // put before each quote would itself be doubled.
                value = value.replace("\\", "\\\\").replace("\"", "\\\"");
            }
            query += " AND " + key + ":\"" + value + "\"";
        }
        return query;
    }

    private List<Event> getEventsBetweenByType(long startTime, long endTime, String eventType, Map queryParameters) {
        // Copying lets the type be added without touching the caller's map, which may be immutable
        // (as with Collections.emptyMap) or reused across the five calls; a caller's own type
        // entry is overwritten.
        Map<String, String> startTestRunQuery = new HashMap<String, String>(queryParameters);
        startTestRunQuery.put("type", eventType);
        String query = constructQuery(startTime, endTime, startTestRunQuery);
        LOG.info("Querying ES with: {} for events in a timerange filtered by query params", query);
        return eventRepository.query(query);
    }


    public List<TestRun> getTestRuns(Map queryParameters) {
        // The int 0 widens to long, so the search runs from the epoch to now.
        int startTime = 0;
        long endTime = System.currentTimeMillis();
        return getTestRuns(queryParameters, startTime, endTime);
    }


    public List<TestRun> getTestRunsBetween(long startTimestamp, long endTimestamp) {
        // min and max let reversed arguments still form a valid range: (500, 100) searches 100 to
        // 500.
        return getTestRuns(Collections.<String, String>emptyMap(), Math.min(startTimestamp,endTimestamp), Math.max(startTimestamp,endTimestamp));
    }

    /**
     * Retrieves the test runs.
     *
     * @param startTime Start time from which to search (in milliseconds).
     * @param endTime End time until which to search (in milliseconds).
     * @param queryParameters Extra query parameters.
     */
    public List<TestRun> getTestRuns(Map queryParameters, long startTime, long endTime) {
        // Each of the five queries covers the same range and filters; each resulting map holds one
        // event per run id.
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

        // Only ids with an executionStarted or importStarted event in range become runs, which
        // keeps createTestRun from throwing; a run that started before startTime is left out even
        // if it finished inside the range.
        Set<UUID> allUuids = getAllUuids(startEvents ,importStartedEvents);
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

        // Orders by start time descending, newest first; a null start time counts as the epoch and
        // sorts last.
        Collections.sort(testRuns, new Comparator<TestRun>(){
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
     * When several events share a run id, later ones in the list overwrite earlier ones.
     */
    private Map<UUID, Event> getAllEventsAsMap(List<Event> events) {
        Map<UUID, Event> map = new HashMap<>();
        for (Event ev : events) {
            map.put(ev.getTestRunId(), ev);
        }
        return map;
    }

    /**
     * Start time comes from executionStarted's timestamp, or else from importStarted's
     * lastModified; the specification name comes from the same event.
     */
    private TestRun createTestRun(UUID uuid, Event startEvent, Event importStartedEvent, Event importFinishedEvent,
                                  Event finishEvent, Event qualificationEvent) {
        TestRun testRun = new TestRun(uuid);

        if(null != startEvent) {
            testRun.setTestSpecificationName((String) startEvent.get("testSpecification"));
            testRun.setStartTime(new Date(((Number) startEvent.get("timestamp")).longValue()));
        } else if(null != importStartedEvent) {
            testRun.setTestSpecificationName((String)importStartedEvent.get("testSpecification"));
            testRun.setStartTime(new Date(((Number) importStartedEvent.get("lastModified")).longValue()));
        } else {
            String startEventAsString = startEvent == null ? "" : startEvent.toString();
            String importStartedEventAsString = importStartedEvent == null ? "" : importStartedEvent.toString();
            throw new RuntimeException("Can't populate TestRun from these events: executionStarted: " + startEventAsString + " importStarted: " + importStartedEventAsString);
        }

        // executionFinished's timestamp is preferred over importFinished's; if neither carries a
        // timestamp, the finished time is left unset.
        if(null != finishEvent && finishEvent.get("timestamp") != null) {
            testRun.setFinishedTime(new Date(((Number) finishEvent.get("timestamp")).longValue()));
        } else if (null != importFinishedEvent && importFinishedEvent.get("timestamp") != null) {
            testRun.setFinishedTime(new Date(((Number) importFinishedEvent.get("timestamp")).longValue()));
        }

        if (qualificationEvent != null) {
            // The failure reason defaults to an empty string when the event has no failureReason
            // property.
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
     * The run is loaded with getTestRun, so an unknown id throws before the report runs.
     */
    public Map<String,Object> generateReport(UUID testRunId, Report report, Map<String, String> queryParameters) {
        TestRun run = getTestRun(testRunId);
        return generateReport(run, report,  queryParameters);
    }

    private Map<String, Object> generateReport(TestRun testRun, Report report, Map<String, String> queryParameters) {
        // A null report yields an empty immutable map instead of an error.
        if (null != report) {
            // Autowiring must come before compute so that the report's injected fields are set;
            // queryParameters must be non-null for the get calls below.
            beanFactory.autowireBean(report);
            report.addAttribute("queryParameters", queryParameters);
            report.addAttribute("startDate", makeStartDateIfProvided( queryParameters.get("startDate")));
            report.addAttribute("endDate", makeEndDateIfProvided( queryParameters.get("endDate")));
            // TreeMap keeps the keys sorted, so report comes before type.
            Map<String, Object> resultObject = new TreeMap<String, Object>();
            resultObject.put("type", report.getReportType().toLowerCase());
            resultObject.put("report", report.compute(testRun));
            return resultObject;
        }
        return Collections.emptyMap();
    }

    /**
     * Missing, blank or non-numeric input yields the current time; otherwise the result is
     * midnight at the start of that day in the default time zone.
     */
    public Date makeStartDateIfProvided(String dateString) {
        Date result = new Date();
        if(StringUtils.hasText(dateString)) {
            try {
                DateTime dateTime = new DateTime(Long.parseLong(dateString));
                result = dateTime.withTimeAtStartOfDay().toDate();
            }catch (Exception e) {
                LOG.error("Unable to convert dateString (expected to be timestamp) ["+dateString+"] into Date.");
            }
        }
        return result;
    }

    public Date makeEndDateIfProvided(String dateString) {
        Date result = new Date();
        if(StringUtils.hasText(dateString)) {
            try {
                DateTime dateTime = new DateTime(Long.parseLong(dateString));
                // Exclusive upper bound: a timestamp anywhere on 5 March gives 6 March 00:00.
                result = dateTime.withTimeAtStartOfDay().plusDays(1).toDate();
            }catch (Exception e) {
                LOG.error("Unable to convert dateString (expected to be timestamp) ["+dateString+"] into Date.");
            }
        }
        return result;
    }

    /**
     * The reverse comparator puts the closest earlier runs first, so the max cap keeps the nearest
     * ones.
     */
    public List<TestRun> getPreviousRuns(TestRun testRun, int max) {
        return getSimilarRunsSortedInTime(testRun, max, getReverseComparator(), true);
    }

    /**
     * The ascending comparator puts the closest later runs first.
     */
    public List<TestRun> getLaterRuns(TestRun testRun, int max) {
        return getSimilarRunsSortedInTime(testRun, max, getNormalComparator(), false);
    }

    public List<Event> getEventsBetween(long startTime, long endTime, Map<String, Object> eventProperties) {
        String query = constructQuery(startTime, endTime, eventProperties);
        return eventRepository.query(query);
    }

    /**
     * Loads every run from the epoch to now and filters in memory on an exact specification name
     * match; the given run's name must be non-null.
     */
    private List<TestRun> getSimilarRunsSortedInTime(TestRun testRun, int max, Comparator<TestRun> comparator, boolean before) {
        Collection<TestRun> allTestRuns = getAllTestRuns();
        String testSpecificationId = testRun.getTestSpecificationName();
        List<TestRun> allTestRunsWithTheSameReference = new ArrayList<>();
        for(TestRun tr:allTestRuns){
            if(testSpecificationId.equals(tr.getTestSpecificationName())){
                allTestRunsWithTheSameReference.add(tr);
            }
        }
        Collections.sort(allTestRunsWithTheSameReference,comparator);
        List<TestRun> similarRunsSortedInTime = new ArrayList<>();
        Date startTime = testRun.getStartTime();
        int cnt =0;
        // Runs whose start equals the given time, including the run itself, are skipped because
        // before and after are strict. Example: starts 1, 3, 5, 7, given run at 6, max 2, reverse
        // order 7, 5, 3, 1 picks 5 and 3. The cap is checked after adding, so max of zero or less
        // still admits the first element if it matches.
        for(TestRun tr: allTestRunsWithTheSameReference) {
            if(beforeOrAfter(startTime, tr, before)) {
                similarRunsSortedInTime.add(tr);
                cnt++;
            }
            if(cnt>=max) break;
        }
        LOG.debug("I got " + similarRunsSortedInTime.size() + " similar runs");
        return similarRunsSortedInTime;
    }

    private boolean beforeOrAfter(Date startTime, TestRun testRun, boolean before) {
        if(before) return testRun.getStartTime().before(startTime);
        return testRun.getStartTime().after(startTime);
    }

    /**
     * Ascending by start time; both runs must have a start time.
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

    private Comparator<TestRun> getReverseComparator() {
        Comparator<TestRun> comparator = new Comparator<TestRun>() {
            @Override
            public int compare(TestRun r1, TestRun r2) {
                return r2.getStartTime().compareTo(r1.getStartTime());
            }
        };
        return comparator;
    }

    public List<Event> getCorrespondingEventsFromOlderRuns(TestRun testRun, Event event, int max, String... matchingProperties) {
        List<Event> events = new ArrayList<>();
        // getPreviousRuns caps the number of runs, but every matching event of each run is kept.
        List<TestRun> previousRuns = getPreviousRuns(testRun, max);
        LOG.debug("While getting events from max " + max + " previous Runs, I got "+ previousRuns.size() + " such runs");
        // The keys are the matching property names, with values taken from the given event.
        Map queryParameters = makeQueryParameters(event, matchingProperties);
        for(TestRun previousRun : previousRuns) {
            List<Event> eventsOfPreviousRun = previousRun.getEvents(queryParameters);
            LOG.debug("Found " + eventsOfPreviousRun.size() + " events with matching properties in a previous run");
            events.addAll(eventsOfPreviousRun);
        }
        LOG.debug("Found " + events.size() + " CorrespondingEventsFromOlderRuns.");
        return events;
    }

    private Map makeQueryParameters(Event event, String... matchingProperties) {
        Map queryParameters = new HashMap();
        if(matchingProperties == null) return queryParameters;
        if(matchingProperties.length == 0) return queryParameters;

        for(int i=0; i < matchingProperties.length; i++) {
            String propertyKey = matchingProperties[i];
            queryParameters.put(propertyKey, event.get(propertyKey));
        }
        return queryParameters;
    }

    public List<TestRun> getPreviousRunsIncludingThisOne(TestRun testRun, int max) {
        List<TestRun> runs = getPreviousRuns(testRun, max);
        // getPreviousRuns returns a new list, so appending is fine; this run ends up last, after
        // the earlier runs ordered newest first.
        runs.add(testRun);
        return runs;
    }

    public List<Event> getCorrespondingEventsFromOtherRuns(Event event, List<TestRun> otherRuns, String... matchingProperties) {
        List<Event> events = new ArrayList<>();
        Map queryParameters = makeQueryParameters(event, matchingProperties);
        for(TestRun previousRun : otherRuns) {
            List<Event> eventsOfPreviousRun = previousRun.getEvents(queryParameters);
            LOG.debug("Found " + eventsOfPreviousRun.size() + " events with matching properties in a previous run");
            events.addAll(eventsOfPreviousRun);
        }
        LOG.debug("Found " + events.size() + " CorrespondingEventsFromOlderRuns");
        return events;
    }


    /**
     * Each matchingKVs entry is a key:value string; together they form a synthetic Event whose
     * properties select events in every given run. Values stay strings.
     */
    public Map<String, List<Event>> getEventsFromRunsAsMapGroupedBy(String mapProperty, List<TestRun> runs, String... matchingKVs) {
        Map<String,Object> properties = makeEventProperties(matchingKVs);
        Set<String> keySet = properties.keySet();
        String[] matchingProperties = keySet.toArray(new String[keySet.size()]);
        Event event = new Event(properties);
        List<Event> allEvents = getCorrespondingEventsFromOtherRuns(event, runs, matchingProperties);
        Map<String, List<Event>> map = new HashMap<>();
        for (Event e : allEvents) {
            // Events without the property land under the null key, which HashMap permits; a
            // non-String value fails the cast.
            String groupByValue = (String) e.get(mapProperty);
            if (map.get(groupByValue) == null) {
                map.put(groupByValue, new ArrayList<Event>());
            }
            map.get(groupByValue).add(e);
        }
        return orderEventsByTimeStampNewestOnTop(map);
    }


    public Map<String, List<Event>> getEventsFromRunsAsMapGroupedBy(String mapProperty, int level, List<TestRun> runs, String... matchingKVs) {
        Map<String, Object> properties = makeEventProperties(matchingKVs);
        Set<String> keySet = properties.keySet();
        String[] matchingProperties = keySet.toArray(new String[keySet.size()]);
        Event event = new Event(properties);
        List<Event> allEvents = getCorrespondingEventsFromOtherRuns(event, runs, matchingProperties);
        Map<String, List<Event>> map = new HashMap<>();
        for (Event e : allEvents) {
            // Grouping uses only the leading level segments of the property, so events for
            // sub-pages merge under their ancestor.
            String groupByValue = cutAtLevel((String) e.get(mapProperty), level);
            if (map.get(groupByValue) == null) {
                map.put(groupByValue, new ArrayList<Event>());
            }
            map.get(groupByValue).add(e);
        }
        return orderEventsByTimeStampNewestOnTop(map);
    }

    /**
     * Sorts each group in place by timestamp, ascending, using Comparable, and returns the same
     * map.
     */
    private Map<String, List<Event>> orderEventsByTimeStampNewestOnTop(Map<String, List<Event>> map) {
        for (String key : map.keySet()) {
            Collections.sort(map.get(key), new Comparator<Event>() {
                @Override
                public int compare(Event r1, Event r2) {
                    Comparable t1 = null;
                    Comparable t2 = null;
                    try {
                        // If either timestamp is missing or the values are not comparable, the
                        // pair is logged and treated as equal.
                        t1 = (Comparable) r1.get("timestamp");
                        t2 = (Comparable) r2.get("timestamp");
                        return t1.compareTo(t2);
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
     * Keeps the first level segments separated by semicolons. Example: "a;bb;c" at level 2 gives
     * index 2 + 3 = 5, substring "a;bb;", trimmed to "a;bb". Level 0 gives "", and a level above
     * the segment count returns the whole name.
     */
    private String cutAtLevel(String pageName, int level) {
        String[] parts = pageName.split(";");
        if (parts != null && level <= parts.length) {
            int index = 0;
            for (int i =0; i < level; i++) {
                index = index + parts[i].length() +  1;
            }
            String result = pageName.substring(0, Math.min(index, pageName.length()));
            if (result.endsWith(";")) {
                result = result.substring(0, result.length() - 1);
            }
            return result;
        }
        return pageName;
    }

    private Map<String, Object> makeEventProperties(String[] matchingKVs) {
        Map<String, Object> eventProperties = new HashMap<String, Object>();
        for (int i = 0; i< matchingKVs.length; i++) {
            Pair p = parseKV(matchingKVs[i]);
            // For duplicate keys, the last pair wins.
            eventProperties.put(p.getKey(), p.getValue());
        }
        return eventProperties;
    }

    private Pair parseKV(String kv) {
        // Splits at the first colon only, so "page:a:b" gives key page and value a:b; a string
        // with no colon makes substring throw StringIndexOutOfBoundsException.
        String key = kv.substring(0, kv.indexOf(':'));
        String value = kv.substring(key.length() + 1);
        return new Pair(key,value);
    }

}
