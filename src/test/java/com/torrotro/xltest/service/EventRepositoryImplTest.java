/*
 * Tests EventRepository against a real embedded Elasticsearch node, which the EventStore rule
 * starts empty for each test and closes afterwards. Each test inserts events built by event(), so
 * every event carries testSpecification and timestamp besides its own keys. The tests then look
 * events up by id, query string, filter or query builder, fetch the latest event of a group,
 * delete and count. Results are expected oldest first, which is why events are inserted out of
 * timestamp order and names are compared as ordered lists.
 */
package com.torrotro.xltest.service;

import com.google.common.collect.ImmutableMap;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.repository.TestRunsRepositoryImpl;
import com.torrotro.xltest.repository.XltRepositoryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static com.torrotro.xltest.domain.Event.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class EventRepositoryImplTest {

    /**
     * The base timestamp; events are offset from it, so their expected order follows the offsets.
     */
    private static final long T = 1400000000000L;

    @Rule
    public final EventStore store = new EventStore();

    private EventRepository events;

    @Before
    public void open() {
        events = store.events();
    }

    /**
     * Every event gets testSpecification and timestamp along with keyValues, the two fields most
     * queries here filter on.
     */
    private static Event event(String type, String spec, long timestamp, Object... keyValues) {
        return new Event(type, props(props(keyValues), "testSpecification", spec, "timestamp", timestamp));
    }

    /**
     * Keeps the result order, so assertions on the list also check the sorting.
     */
    private static List<String> names(List<Event> found) {
        List<String> names = new ArrayList<String>();
        for (Event event : found) {
            names.add(event.getName());
        }
        return names;
    }

    @Test
    public void findsAnInsertedEventByItsId() {
        events.insert(event("functionalResult", "spec", T, "name", "login", "result", "passed", "duration", 12));

        // The stored event, with its id, is got by query first. findById must then give an equal
        // event with the same fields.
        Event stored = events.query("name:login").get(0);
        Event found = events.findById(stored.getId());
        assertEquals(stored, found);
        assertEquals("passed", found.get("result"));
        assertEquals(12, found.getDuration());
        assertEquals(T, found.getTimestamp());
        // An unknown id gives null, not an exception.
        assertNull(events.findById("unknown"));
    }

    @Test
    public void updateReplacesTheEventUnderItsId() {
        events.insert(event("functionalResult", "spec", T, "name", "login"), true);
        Event event = events.findById(events.query("name:login").get(0).getId());

        // Adds tags to the event it read; update must replace that event under the same id.
        event.updateWithProperties(ImmutableMap.<String, Object>of("tags", Arrays.asList("smoke", "nightly")));
        events.update(event, true);

        // A count of 1 shows that the update did not add a second copy.
        assertEquals(1, events.countAll());
        assertEquals(Arrays.asList("smoke", "nightly"), events.findById(event.getId()).getTags());
    }

    @Test
    public void queriesByStringAndByFilterOldestFirst() {
        events.insert(Arrays.asList(
                event("importStarted", "spec", T + 20, "name", "third"),
                event("importStarted", "spec", T, "name", "first"),
                event("importStarted", "other", T + 10, "name", "other"),
                event("importFinished", "spec", T + 10, "name", "finished"),
                event("importStarted", "spec", T + 30, "name", "too late")), true);

        // Both range bounds are inclusive: T and T+20 match, T+30 does not. "other" is excluded by
        // its specification and "finished" by its type, leaving [first, third].
        assertEquals(Arrays.asList("first", "third"),
                names(events.query("timestamp:>=" + T + " AND timestamp:<=" + (T + 20) + " AND type:\"importStarted\" AND testSpecification:\"spec\"")));
        // The filter alone keeps all four events of spec, ordered T, T+10, T+20, T+30.
        assertEquals(Arrays.asList("first", "finished", "third", "too late"),
                names(events.query(FilterBuilders.termFilter("testSpecification", "spec"))));
        assertEquals(Arrays.asList("finished"),
                names(events.query(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), FilterBuilders.typeFilter("importFinished")))));
    }

    @Test
    public void fetchesTheLatestEventPerTypeAndPerSpecification() {
        events.insert(Arrays.asList(
                event("importStarted", "spec", T + 10, "name", "latest of spec"),
                event("importStarted", "spec", T, "name", "older"),
                event("importStarted", "other", T + 20, "name", "latest of type"),
                event("importFinished", "spec", T + 30, "name", "finished")), true);

        // Across all specifications the newest importStarted is at T+20.
        assertEquals("latest of type", events.fetchLatest("type:importStarted").getName());
        // Within spec and importStarted, T+10 is newest. The importFinished event at T+30 is of
        // another type.
        assertEquals("latest of spec", events.fetchLatest("spec", "importStarted").getName());
        assertEquals("latest of spec", events.fetchLatestGroupBy(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(),
                FilterBuilders.andFilter(FilterBuilders.typeFilter("importStarted"), FilterBuilders.termFilter("testSpecification", "spec")))).getName());
        // No event of that type exists, so the result is null.
        assertNull(events.fetchLatest("spec", "executionStarted"));
    }

    @Test
    public void deletesByQueryAndCounts() {
        events.insert(Arrays.asList(event("importStarted", "spec", T), event("importFinished", "spec", T), event("importStarted", "other", T)), true);
        assertEquals(3, events.countAll());

        // actionGet waits for the delete to finish before counting; it removes the two events of
        // spec.
        events.delete(FilterBuilders.termFilter("testSpecification", "spec")).actionGet();
        assertEquals(1, events.countAll());

        events.delete(QueryBuilders.queryString("testSpecification:other")).actionGet();
        assertEquals(0, events.countAll());
    }

    @Test
    public void keepsItsEventsOverARestart() throws Exception {
        events.insert(Arrays.asList(event("importStarted", "spec", T, "name", "kept"), event("importStarted", "other", T, "name", "deleted")), true);
        // This delete is not waited on. The count of 1 after the restart expects it to have taken
        // effect by then.
        events.delete(FilterBuilders.termFilter("testSpecification", "other"));
        String id = events.query("name:kept").get(0).getId();

        // The node is closed and a new one opened on the same data folder. The old repository
        // belonged to the closed node, so the repository is fetched again.
        store.restart();
        events = store.events();

        assertEquals(1, events.countAll());
        assertEquals("kept", events.findById(id).getName());
    }

    @Test
    public void queryStringsMatchWholeValuesRangesAndBooleanOperators() {
        events.insert(Arrays.asList(
                event("functionalResult", "spec", T, "name", "say \"hi\" \\ bye", "duration", 10, "tags", Arrays.asList("smoke", "nightly")),
                event("functionalResult", "spec A", T + 1, "name", "b", "duration", 9),
                event("performanceResult", "spec", T + 2, "name", "c", "duration", 100)), true);

        // The quoting and escaping that TestRunsRepositoryImpl writes.
        assertEquals(Arrays.asList("say \"hi\" \\ bye"), names(events.query(TestRunsRepositoryImpl.constructSearchQuery("timestamp:>=0",
                ImmutableMap.of("name", "say \"hi\" \\ bye")))));
        // A value matches the whole field, not a word of it.
        assertEquals(Arrays.asList("b"), names(events.query("testSpecification:\"spec A\"")));
        // "spec" must equal the whole field, so "spec A" is not counted: size 2.
        assertEquals(2, events.query("testSpecification:spec").size());
        // Numbers compare as numbers; both bounds are inclusive.
        assertEquals(Arrays.asList("say \"hi\" \\ bye", "c"), names(events.query("duration:>=10")));
        assertEquals(Arrays.asList("b"), names(events.query("duration:<10")));
        // The lower bound T-1 is exclusive, so the events at T and T+1 match.
        assertEquals(Arrays.asList("say \"hi\" \\ bye", "b"), names(events.query("timestamp:>" + (T - 1) + " AND timestamp:<=" + (T + 1))));
        // A list field matches one of its elements; a bare value matches any field.
        assertEquals(Arrays.asList("say \"hi\" \\ bye"), names(events.query("tags:nightly")));
        // A bare word matches the type field here.
        assertEquals(Arrays.asList("c"), names(events.query("performanceResult")));
        // AND binds closer than OR.
        assertEquals(Arrays.asList("b", "c"), names(events.query("name:b OR name:c AND duration:100")));
        try {
            // An unbalanced quote must fail with XltRepositoryException.
            events.query("name:\"b");
            fail();
        } catch (XltRepositoryException expected) {
        }
    }
}
