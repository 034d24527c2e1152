/*
 * Storage contract for Event objects. Reads are done by id, by query string, or with Elasticsearch
 * QueryBuilder and FilterBuilder objects. Insert and update accept single events or collections,
 * with an optional refresh flag. Deletes are done by query or filter. Helpers fetch the latest
 * event by query, by query grouped, or by specification and type. Counting all events and
 * refreshing the index complete the contract.
 */
package com.torrotro.xltest.service;

import com.torrotro.xltest.domain.Event;

import java.util.Collection;
import java.util.List;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.deletebyquery.DeleteByQueryResponse;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.QueryBuilder;

public interface EventRepository {

    Event findById(String id);

    void insert(Event event);

    void insert(Event event, boolean refresh);

    void insert(Collection<Event> events);

    void insert(Collection<Event> events, boolean refresh);

    void update(Event event, boolean refresh);

    void update(Event event);

    void update(Collection<Event> events);

    void update(Collection<Event> events, boolean refresh);

    List<Event> query(String query);

    List<Event> query(QueryBuilder query);

    List<Event> query(FilterBuilder filter);

    /**
     * Deletion returns an Elasticsearch ListenableActionFuture, so the delete may still be running
     * when this returns; callers that need it finished must wait on the future for the response.
     */
    ListenableActionFuture<DeleteByQueryResponse> delete(QueryBuilder query);

    ListenableActionFuture<DeleteByQueryResponse> delete(FilterBuilder query);

    Event fetchLatest(String query);

    Event fetchLatestGroupBy(QueryBuilder query);

    Event fetchLatest(String testSpecification, String type);

    long countAll();

    void refreshIndex();

}
