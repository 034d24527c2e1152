/*
 * Builds the dashboard for the calendar day holding a test run's start time. It fetches that day's
 * finished jobStatus events and result events from the repository, optionally narrowed by team,
 * and keeps those matching the team and testset query parameters. Finished events not marked
 * success are merged with the results by aggregateResults into one event per testset, sorted by
 * testset. When asked, it also searches up to two weeks each way for the nearest days with
 * finished events.
 */
package com.torrotro.xltest.bol;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.repository.TestRunsRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

public class DashboardCombinationCreator {

    /**
     * Reassigned on every getDashboardCombination call and read back before that call returns.
     */
    private DashboardCombination.Builder builder;
    TestRunsRepository testRunsRepository;

    public DashboardCombinationCreator(TestRunsRepository testRunsRepository) {
        this.testRunsRepository = testRunsRepository;
    }

    public DashboardCombination getDashboardCombination(TestRun testRun, Map queryParameters) {
        return getDashboardCombination(testRun, queryParameters, false);
    }

    public DashboardCombination getDashboardCombination(TestRun testRun, Map queryParameters, boolean includeDates) {
        // Truncating to midnight makes the window one whole day: a start time of 14:30 gives 00:00
        // that day to 00:00 the next.
        Date startTime = DateUtils.truncate(testRun.getStartTime(), Calendar.DATE);
        Date endTime = DateUtils.addDays(startTime, 1);

        List<Event> finished_events = getEvents(testRun, queryParameters, startTime, endTime);

        Set<String> runIds = new HashSet<String>();
        for (Event finishEvent : finished_events) {
            runIds.add(finishEvent.getTestRunId().toString());
        }

        List<Event> result_events = new ArrayList<Event>();

        // Only type and team go to the repository, and testset is checked afterwards by
        // matchingQueryParameters because it allows prefix matches.
        Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("type", "result");
        copyParameter(eventProperties, queryParameters, "team");
        List<Event> eventsInRunInTimeframe = testRunsRepository.getEventsBetween(startTime.getTime(), endTime.getTime(), eventProperties);

        for (Event event : eventsInRunInTimeframe) {
            if (matchingQueryParameters(event, queryParameters)) {
                result_events.add(event);
            }
        }

        List<Event> timeoutsAndFailures = new ArrayList<Event>();

        for (Event finishEvent : finished_events) {
            // Any finished event whose reason is not exactly "success", including one with no
            // reason, counts as a timeout or failure.
            if (!isSuccessEvent(finishEvent) && matchingQueryParameters(finishEvent, queryParameters)) {
                timeoutsAndFailures.add(finishEvent);
            }
        }

        builder = DashboardCombination.builder().setEvents(aggregateResults(result_events, timeoutsAndFailures));

        // Each direction may issue up to thirteen extra repository queries, one per day stepped.
        if (includeDates) {
            builder.setPreviousDate(determineDate(startTime, -1, testRun, queryParameters))
                .setNextDate(determineDate(startTime, +1, testRun, queryParameters));
        }

        return builder.build();
    }

    private List<Event> getEvents(TestRun testRun, Map queryParameters, Date startTime, Date endTime) {
        Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("type", "jobStatus");
        eventProperties.put("status", "finished");
        copyParameter(eventProperties, queryParameters, "team");

        return testRunsRepository.getEventsBetween(startTime.getTime(), endTime.getTime(), eventProperties);
    }

    /**
     * Steps i days at a time from date until a day has finished events or the step leaves the open
     * window of two weeks either side. For day D with i = -1, it tries D-1 down to D-13, and D-14
     * is not after twoWeeksEarlier, so the loop stops there.
     */
    private String determineDate(Date date, int i, TestRun testRun, Map queryParameters) {
        Date newDate = date;
        Date twoWeeksEarlier = DateUtils.addWeeks(date, -2);
        Date twoWeeksLater = DateUtils.addWeeks(date, 2);

        do {
            newDate = DateUtils.addDays(newDate, i);
        } while ( newDate.before(twoWeeksLater) && newDate.after(twoWeeksEarlier) && getEvents(testRun, queryParameters, newDate,
                DateUtils.addDays(newDate, 1)).size() == 0);

        // The second range test tells the two loop exits apart, so reaching the window edge yields
        // null even if that edge day has events.
        if (newDate.before(twoWeeksLater) && newDate.after(twoWeeksEarlier)) {
            return DateFormatUtils.format(newDate, "yyyy-MM-dd");
        } else {
            return null;
        }
    }

    /**
     * Copies the value unchanged and only when the key is present.
     */
    private void copyParameter(Map<String, Object> eventProperties, Map queryParameters, String key) {
        if (queryParameters.containsKey(key)) {
            eventProperties.put(key, queryParameters.get(key));
        }
    }

    /**
     * A property missing on either the event or the query does not exclude the event. Testset
     * "Suite" matches "FrontPage.Suite" and "FrontPage.Suite.A", but not "FrontPage.SuiteB".
     */
    private boolean matchingQueryParameters(Event event, Map<String, Object> queryParameters) {
        boolean match = true;

        if (event.hasProperty("team") && queryParameters.containsKey("team")) {
            match &= event.get("team").equals(queryParameters.get("team"));
        }

        if (event.hasProperty("testset") && queryParameters.containsKey("testset")) {
            match &= event.get("testset").equals("FrontPage." + queryParameters.get("testset")) ||
                ((String) event.get("testset")).startsWith("FrontPage." + queryParameters.get("testset") + ".");
        }

        return match;
    }

    private boolean isSuccessEvent(Event finishEvent) {
        return "success".equals(finishEvent.get("reason"));
    }

    /**
     * Keeps the latest result per testset, with a tie keeping the first seen. A newer failure of a
     * parent testset then replaces it: a result "FrontPage.S.A" at 100 and a failure "FrontPage.S"
     * at 200 leave the failure under "FrontPage.S.A".
     */
    private List<Event> aggregateResults(List<Event> events, List<Event> timeoutsAndFailures) {
        Map<String, Event> agg = new HashMap<String, Event>();

        final String keyAttr = "testset";

        for (Event e : events) {
            if (e.hasProperty(keyAttr)) {
                String key = e.get(keyAttr);
                Event other = agg.get(key);

                if (other == null || (Long) other.get("timestamp") < (Long) e.get("timestamp")) {
                    agg.put(key, e);
                } else {
                    // Skipping here means only a newly stored result is checked against parent
                    // failures.
                    continue;
                }

                for (Event to : timeoutsAndFailures) {
                    if (key.startsWith(to.get(keyAttr) + ".") && (Long) to.get("timestamp") > (Long) e.get("timestamp")) {
                        agg.put(key, to);
                        break;
                    }
                }
            }

        }

        // A failure is stored under its own key only when no aggregated key lies beneath it, and
        // it replaces any same-key result.
        for (Event event : timeoutsAndFailures) {
            if (event.hasProperty(keyAttr)) {
                final String key = event.get(keyAttr);

                Map<String, Event> filteredKeys = Maps.filterKeys(agg, new Predicate<String>() {
                    public boolean apply(String input) {
                        return input.startsWith(key + ".");
                    }
                });

                if (filteredKeys.size() == 0) {
                    agg.put(key, event);
                }
            }
        }


        // The set drops duplicates, such as one failure stored under several child keys, before
        // sorting.
        return sortEvents(Lists.newArrayList(Sets.newHashSet(agg.values())), keyAttr);
    }

    /**
     * Drops events lacking the property or holding a non-Comparable value, then casts to String
     * and orders by String.compareTo, so uppercase sorts before lowercase.
     */
    private List<Event> sortEvents(List<Event> events, final String sortingProperty) {
        List<Event> filteredEvents = Lists.newArrayList(Iterables.filter(events, new Predicate<Event>() {
            public boolean apply(Event e) {
                return e.hasProperty(sortingProperty) && (e.get(sortingProperty) instanceof Comparable);
            }
        }));

        Collections.sort(filteredEvents, new Comparator<Event>() {
            public int compare(Event o1, Event o2) {
                String s1 = o1.get(sortingProperty);
                String s2 = o2.get(sortingProperty);
                return s1.compareTo(s2);
            }
        });

        return filteredEvents;
    }
}
