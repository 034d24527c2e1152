/*
 * Answers a parser's questions about earlier imports of one test specification by querying stored
 * events. timeOfLatestTestRun returns the tested-at time of the specification's latest
 * "importStarted" event. isKnownKey checks whether any "importStarted" event for the specification
 * already carries the given run key.
 */
package com.torrotro.xltest.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torrotro.xlt.plugin.api.resultparser.TestRunHistorian;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.repository.EventRepository;

import java.util.List;

import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRunHistorianImpl implements TestRunHistorian {

    private static final Logger LOG = LoggerFactory.getLogger(TestRunHistorianImpl.class);

    private final BaseTestSpecification testSpecification;
    private final EventRepository eventRepository;

    public TestRunHistorianImpl(BaseTestSpecification testSpecification, EventRepository eventRepository) {
        this.eventRepository = Preconditions.checkNotNull(eventRepository, "Event repository is required.");
        this.testSpecification = Preconditions.checkNotNull(testSpecification);
    }

    @Override
    public long timeOfLatestTestRun() {
        final Event event = eventRepository.fetchLatest(testSpecification.getName(), "importStarted");
        // A specification that has never been imported reports 0.
        if (event == null) return 0L;
        LOG.debug("Testspecification id={} timeOfLatestTestRun={}", testSpecification.getName(), event.getTestedAt());
        return event.getTestedAt();
    }

    @Override
    public boolean isKnownKey(String key) {
        // A null key fails with NullPointerException, and an empty key with
        // IllegalArgumentException.
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key));
        LOG.trace("Checking existence of previous run with key {}", key);
        // Matches all events, then keeps only those meeting all three term filters: type
        // "importStarted", this specification's name and the given run key.
        final QueryBuilder qb = QueryBuilders.filteredQuery(
            QueryBuilders.matchAllQuery(),
            FilterBuilders.andFilter(
                FilterBuilders.termFilter("@type", "importStarted"),
                FilterBuilders.termFilter("@testSpecification", testSpecification.getName()),
                FilterBuilders.termFilter("@runKey", key)
            )
        );
        final List<Event> queryResult = eventRepository.query(qb);
        // A single matching event is enough for the key to count as known.
        final boolean isKnown = !queryResult.isEmpty();
        LOG.debug("Testspecification id={} key={} isKnown={}", testSpecification.getName(), key, isKnown);
        return isKnown;
    }
}
