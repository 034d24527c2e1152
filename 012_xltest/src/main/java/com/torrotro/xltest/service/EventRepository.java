/*
 * Stores and reads Event objects through a client object whose insert(String, String) and
 * query(String) methods are looked up by reflection once, in the constructor. Inserting turns the
 * event's properties into JSON and passes the event type and that JSON to the client. Querying
 * treats the client's result as a list of JSON strings and wraps each parsed map in an Event.
 */
package com.torrotro.xltest.service;

import com.jayway.jsonpath.spi.JsonProvider;
import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.xltest.domain.Event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EventRepository {

    private final Object client;
    private final Method insertMethod;
    private final Method queryMethod;

    public EventRepository(Object client) throws NoSuchMethodException {
        this.client = client;
        // getDeclaredMethod finds only methods declared on the client's own runtime class, not
        // inherited ones, so construction throws NoSuchMethodException otherwise.
        this.insertMethod = client.getClass().getDeclaredMethod("insert", String.class, String.class);
        this.queryMethod = client.getClass().getDeclaredMethod("query", String.class);
    }

    public void insert(Event event) throws ReflectiveOperationException {
        final JsonProvider jsonProvider = JsonProviderFactory.createProvider();
        final String content = jsonProvider.toJson(event.getProperties());
        insertMethod.invoke(client, event.getType(), content);
    }

    public List<Event> query(final String query) {
        try {
            return parseElasticSearchJson((List<String>) queryMethod.invoke(client, query));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to read from internal store", e);
        }
    }

    private List<Event> parseElasticSearchJson(List<String> hits) {
        // A null result from the client yields an empty, unmodifiable list instead of an error.
        if (hits == null) {
            return Collections.emptyList();
        }

        final List<Event> retrievedEvents = new ArrayList<Event>(hits.size());
        for (final String hit : hits) {
            // Each hit must parse to a JSON object for this map cast to hold.
            final Map<String, Object> object = (Map<String, Object>) JsonProviderFactory.createProvider().parse(hit);
            retrievedEvents.add(new Event(object));
        }
        return retrievedEvents;
    }
}
