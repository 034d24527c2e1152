package com.torrotro.xltest.repository;

import com.torrotro.xlt.plugin.api.testrun.Event;

import java.util.List;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * The events of the plugin API ("@"-prefixed keys) in the event store.
 */
public interface EventRepository {

    List<Event> query(QueryBuilder query);

    /**
     * The latest event of the given type for the test specification, or null.
     */
    Event fetchLatest(String testSpecificationName, String type);
}
