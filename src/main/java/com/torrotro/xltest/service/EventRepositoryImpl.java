/*
 * Stores Event objects as JSON documents in a single Elasticsearch index through the injected
 * Client, and reads them back as events. Every write goes through insert(Event, boolean); the
 * update methods and the collection overloads all delegate to it. Reads run a search on the index,
 * sort the hits by the event timestamp and rebuild each event from the hit's id and JSON source. A
 * refresh, forced by refreshIndex or requested through the refresh flags, makes newly indexed
 * documents visible to searches without waiting for Elasticsearch's periodic refresh.
 */
package com.torrotro.xltest.service;

import com.jayway.jsonpath.spi.JsonProvider;
import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.repository.XltRepositoryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.deletebyquery.DeleteByQueryResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the events in one Elasticsearch index; the event type is the document type and the
 * document id is the event's "_id" property.
 */
public class EventRepositoryImpl implements EventRepository {

    private final static Logger LOG = LoggerFactory.getLogger(EventRepositoryImpl.class);
    private static final String INDEX = "xltest";
    // Elasticsearch returns 10 hits unless told otherwise.
    private static final int MAX_HITS = 1000000;
    private final Client client;

    public EventRepositoryImpl(Client client) {
        this.client = client;
    }

    @Override
    public Event findById(String id) {
        // The type is passed as null, so the lookup matches on the id alone. A missing document
        // returns null instead of throwing.
        GetResponse response = client.prepareGet(INDEX, null, id).execute().actionGet();
        return response.isExists() ? toEvent(response.getId(), response.getSourceAsString()) : null;
    }

    @Override
    public void insert(Event event) {
        insert(event, false);
    }

    /**
     * An event that carries an "_id" replaces the stored event with that id.
     */
    @Override
    public void insert(Event event, boolean refresh) {
        JsonProvider jsonProvider = JsonProviderFactory.createProvider();
        // The event's properties are serialized to JSON and stored under the event type.
        Map<String, Object> properties = new HashMap<String, Object>(event.getProperties());
        // The id is removed from a copy of the properties, so it is stored as the document id and
        // not inside the source, and the caller's event map is left unchanged.
        properties.remove(Event.ID);
        String content = jsonProvider.toJson(properties);

        try {
            // Indexing with an id that already exists overwrites that document. Any failure is
            // wrapped in XltRepositoryException, whose message includes the event.
            client.prepareIndex(INDEX, event.getType(), event.getId()).setSource(content).execute().actionGet();
        } catch (Exception e) {
            throw new XltRepositoryException("Problem encountered in inserting event " + event, e);
        }
        // The refresh runs only after a successful write, because a failed write has already
        // thrown.
        if (refresh) {
            refreshIndex();
        }
    }

    @Override
    public void insert(Collection<Event> events) {
        insert(events, false);
    }

    @Override
    public void insert(Collection<Event> events, boolean refresh) {
        for (Event event : events) {
            // Each event is indexed without its own refresh, so a batch needs at most one refresh
            // after the loop. If one event fails, the events before it stay indexed.
            insert(event);
        }
        if (refresh) {
            refreshIndex();
        }
    }

    @Override
    public void update(Event event, boolean refresh) {
        // Update is the same operation as insert, because indexing under an existing id replaces
        // the stored document.
        insert(event, refresh);
    }

    @Override
    public void update(Event event) {
        insert(event, false);
    }

    @Override
    public void update(Collection<Event> events) {
        insert(events, false);
    }

    @Override
    public void update(Collection<Event> events, boolean refresh) {
        insert(events, refresh);
    }

    /**
     * Lucene query string, e.g. timestamp:>=1000 AND type:"importStarted". Oldest event first.
     */
    @Override
    public List<Event> query(String query) {
        LOG.debug("About to query event repository with query {}", query);
        return query(QueryBuilders.queryString(query));
    }

    @Override
    public List<Event> query(QueryBuilder query) {
        // Results come oldest first and are capped at MAX_HITS per call.
        return parseElasticSearchHits(search(query).addSort(Event.TIMESTAMP, SortOrder.ASC).setSize(MAX_HITS));
    }

    @Override
    public List<Event> query(FilterBuilder filter) {
        // The filter is wrapped in a match-all query so that it gets the same sort and size as the
        // query overloads.
        return query(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filter));
    }

    @Override
    public ListenableActionFuture<DeleteByQueryResponse> delete(QueryBuilder query) {
        // The future is returned without waiting. Callers must call actionGet on it to know that
        // the deletion has finished.
        return client.prepareDeleteByQuery(INDEX).setQuery(query).execute();
    }

    @Override
    public ListenableActionFuture<DeleteByQueryResponse> delete(FilterBuilder query) {
        return delete(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), query));
    }

    /**
     * Takes a query string, like query(String); the newest match or null.
     */
    @Override
    public Event fetchLatest(String query) {
        return fetchLatestGroupBy(QueryBuilders.queryString(query));
    }

    @Override
    public Event fetchLatestGroupBy(QueryBuilder query) {
        // A descending sort with size 1 returns only the newest match. No match gives an empty
        // list, and so null.
        List<Event> events = parseElasticSearchHits(search(query).addSort(Event.TIMESTAMP, SortOrder.DESC).setSize(1));
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * The newest event of the given type for the given test specification, or null.
     */
    @Override
    public Event fetchLatest(String testSpecification, String type) {
        // The term filter needs an exact match on the test specification field, and the type
        // filter limits the match to documents of that event type.
        return fetchLatestGroupBy(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(),
                FilterBuilders.andFilter(FilterBuilders.typeFilter(type), FilterBuilders.termFilter(Event.TEST_SPECIFICATION, testSpecification))));
    }

    @Override
    public long countAll() {
        // Size 0 fetches no hits and returns only the total count.
        return search(QueryBuilders.matchAllQuery()).setSize(0).execute().actionGet().getHits().getTotalHits();
    }

    @Override
    public void refreshIndex() {
        client.admin().indices().prepareRefresh(INDEX).execute().actionGet();
    }

    private SearchRequestBuilder search(QueryBuilder query) {
        return client.prepareSearch(INDEX).setQuery(query);
    }

    private List<Event> parseElasticSearchHits(SearchRequestBuilder search) {
        SearchHit[] hits;
        try {
            hits = search.execute().actionGet().getHits().getHits();
        } catch (RuntimeException e) {
            throw new XltRepositoryException("Unable to read from internal store", e);
        }

        List<Event> retrievedEvents = new ArrayList<Event>(hits.length);
        for (SearchHit hit : hits) {
            retrievedEvents.add(toEvent(hit.getId(), hit.getSourceAsString()));
        }
        return retrievedEvents;
    }

    private Event toEvent(String id, String source) {
        // Each hit must parse to a JSON object; anything else fails the cast.
        Map<String, Object> object = (Map<String, Object>) JsonProviderFactory.createProvider().parse(source);
        // The hit id is attached to the event again, because insert removed it from the stored
        // source.
        return Event.withId(id, object);
    }
}
