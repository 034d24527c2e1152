package com.torrotro.xltest.service;

import com.jayway.jsonpath.spi.JsonProvider;
import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.repository.XltRepositoryException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to the client only through reflection. getDeclaredMethod looks only at methods declared on
 * the client's own class, not inherited ones. If insert(String, String) or query(String) is
 * missing there, construction fails with NoSuchMethodException.
 */
public class EventRepositoryImpl implements EventRepository {

    private final static Logger LOG = LoggerFactory.getLogger(EventRepositoryImpl.class);
    private final Object client;
    private final Method insertMethod;
    private final Method queryMethod;

    public EventRepositoryImpl(Object client) throws NoSuchMethodException {
        this.client = client;
        this.insertMethod = client.getClass().getDeclaredMethod("insert", String.class, String.class);
        this.queryMethod = client.getClass().getDeclaredMethod("query", String.class);

    }

    @Override
    public void insert(Event event) {
        JsonProvider jsonProvider = JsonProviderFactory.createProvider();
        // The event's properties are serialized to JSON and stored under the event type.
        String content = jsonProvider.toJson(event.getProperties());

        try {
            insertMethod.invoke(client, event.getType(), content);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including an exception thrown inside the client
            // (InvocationTargetException), is rethrown as XltRepositoryException.
            throw new XltRepositoryException("Problem encountered in inserting event " + event, e);

        }
    }

    @Override
    public List<Event> query(String query) {
        try {
            LOG.debug("About to query event repository with query {}", query);
            // The client's result is treated as a list of JSON strings, one per hit.
            return parseElasticSearchJson((List)queryMethod.invoke(client, query));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to read from internal store", e);
        }
    }

    private List<Event> parseElasticSearchJson(List<String> hits) {
        // A null result from the client yields an empty list rather than null.
        if (hits == null) {
            return Collections.emptyList();
        }

        List<Event> retrievedEvents = new ArrayList<Event>(hits.size());

        for (String hit : hits) {
            // Each hit must parse to a JSON object; anything else fails the cast.
            Map<String, Object> object = (Map<String, Object>) JsonProviderFactory.createProvider().parse(hit);
            retrievedEvents.add(new Event(object));
        }

        return retrievedEvents;
    }
}
