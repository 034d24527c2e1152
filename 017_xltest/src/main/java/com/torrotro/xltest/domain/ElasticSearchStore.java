/*
 * Persists events to an ElasticSearch index over HTTP and reads them back as lists of Event. store
 * turns an event's properties into JSON and POSTs them under the event's type. The query methods
 * build a _search URL filtered by run id, or by a timestamp range plus extra field matches, sorted
 * ascending by _ts. Each query fetches that URL with a GET and parses the hits. retrieveEvents
 * turns connection failures and non-200 replies into null, which parseElasticSearchJson maps to an
 * empty list, so query callers see such failures only in the log.
 */
package com.torrotro.xltest.domain;

import com.google.common.net.UrlEscapers;
import com.jayway.jsonpath.spi.JsonProvider;
import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xltest.utils.JsonOverHttpHelper;
import com.torrotro.xltest.utils.JsonResponseParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Metadata(description = "ElasticSearch store base type", root = Metadata.ConfigurationItemRoot.CONFIGURATION)
public class ElasticSearchStore extends Store {
    private static final Logger LOG = LoggerFactory.getLogger(ElasticSearchStore.class);

    public ElasticSearchStore() {
    }

    public ElasticSearchStore(String url) {
        this.url = url;
    }

    @Property(description = "Base url for elasticSearch, including its index (but without its type) like " +
        "http://localhost:9200/movies")
    private String url;

    /**
     * Any status other than 201 throws, as do the exceptions of the POST itself, so the caller
     * counts the store as failing.
     */
    public void store(Event event) throws Exception {
        JsonOverHttpHelper jsonOverHttpHelper = new JsonOverHttpHelper();
        JsonProvider jsonProvider = JsonProviderFactory.createProvider();
        String requestContent = jsonProvider.toJson(event.getProperties());

        // The event type becomes the path segment after the index, so an event of type fitResult
        // is posted to <url>/fitResult/ and ElasticSearch assigns the document id; 201 is its
        // "created" reply.
        jsonOverHttpHelper.httpPostRequest(url + "/" + event.getType() + "/", requestContent);
        if (jsonOverHttpHelper.statusCode() != 201) {
            throw new IllegalStateException(String.format("Could not store message in ElasticSearchStore. Status code: %s, request: '%s', reponse: '%s'", jsonOverHttpHelper.statusCode(), requestContent, jsonOverHttpHelper.content()));
        }

    }

    public List<Event> getEventsOfRun(TestRunId runId) {
        // Builds the q value directly from the run id's toString, without the form escaping that
        // constructSearchQuery applies; size=1000000 bounds how many hits one response may carry.
        String fullUrl = new StringBuilder().append(url).append("/").append("_search?sort=_ts:asc&q=run_id:").append(runId).append("&size=1000000").toString();
        LOG.info("Querying ES on url: {}", fullUrl);
        List<Event> results = parseElasticSearchJson(retrieveEvents(fullUrl));
        LOG.info("Queried ES on url: {} yielded {} events", fullUrl, results.size());
        return results;

    }


    public List<Event> getEventsOfRun(TestRunId runId, Map queryParameters) {
        String fullUrl = constructUrl(runId, queryParameters);
        LOG.info("Querying ES on url: {}", fullUrl);
        List<Event> results = parseElasticSearchJson(retrieveEvents(fullUrl));
        LOG.info("Queried ES on url: {} yielded {} events", fullUrl, results.size());
        return results;
    }

    public List<Event> getEventsBetween(long startTime, long endTime, Map queryParameters) {
        String fullUrl = constructUrl(startTime, endTime, queryParameters);
        LOG.info("Querying ES on url: {}", fullUrl);
        List<Event> results = parseElasticSearchJson(retrieveEvents(fullUrl));
        LOG.info("Queried ES on url: {} yielded {} events", fullUrl, results.size());
        return results;
    }

    /**
     * Returns the GET response body, or null when the request throws or the status is not 200;
     * parseElasticSearchJson turns that null into an empty list.
     */
    private String retrieveEvents(String fullUrl) {
        JsonOverHttpHelper jsonOverHttpHelper = new JsonOverHttpHelper();

        try {
            jsonOverHttpHelper.httpGetRequest(fullUrl);
        } catch (Exception e) {
            LOG.error("Unable to contact elastic search", e);
            return null;
        }

        if (jsonOverHttpHelper.statusCode() != 200) {
            LOG.error("Not a successful elastic search query ({}): {}", jsonOverHttpHelper.statusCode(), jsonOverHttpHelper.content());
            return null;
        }
        return jsonOverHttpHelper.content();
    }

    private String constructUrl(TestRunId runId, Map queryParameters) {
        String baseUrl = getSearchQueryBase();
        String query = constructSearchQuery("run_id:" + runId, queryParameters);

        return baseUrl + query;
    }

    private String constructUrl(long startTime, long endTime, Map queryParameters) {
        String baseUrl = getSearchQueryBase();
        String query = constructSearchQuery("_ts:>=" + startTime + " AND _ts:<=" + endTime, queryParameters);

        return baseUrl + query;
    }

    private String getSearchQueryBase() {
        return url + "/_search?size=1000000&sort=_ts:asc&q=";
    }

    /**
     * Each map entry appends a quoted phrase clause joined with AND, e.g. base run_id:42 with
     * {status=passed} gives run_id:42 AND status:"passed". Values are cast to String, so a
     * non-String value throws ClassCastException. An empty map leaves the base query as is.
     */
    private String constructSearchQuery(String query, Map queryParameters) {
        String q = query;
        for (Object key : queryParameters.keySet()) {
            String value = (String) queryParameters.get(key);
            q = q + " AND " + key + ":\"" + value + "\"";
        }

        // Only the q value is escaped, as a form parameter: spaces become + and characters such as
        // : " > = are percent-encoded, while the base URL stays as written.
        q = UrlEscapers.urlFormParameterEscaper().escape(q);
        return q;
    }

    List<Event> parseElasticSearchJson(String content) {
        if (content == null) {
            return Collections.emptyList();
        }
        JsonResponseParser parser = new JsonResponseParser();
        parser.parse(content);
        // hits.total is read as an Integer and drives the loop below, which reads
        // hits.hits[0]._source up to hits.hits[count-1]._source.
        Integer count = (Integer) parser.getValue("hits.total");

        List<Event> retrievedEvents = new ArrayList<>();
        JsonProvider jsonProvider = parser.getJsonProvider();

        for (int i = 0; i < count; i++) {
            Object item = parser.getValue("hits.hits[" + i + "]._source");
            // Only _source values the provider recognises as JSON objects become events; each
            // Event copies the map and adds _ts only if it is absent.
            if (jsonProvider.isMap(item)) {
                //noinspection unchecked
                retrievedEvents.add(new Event(jsonProvider.toMap(item)));
            }
        }

        return retrievedEvents;
    }


}
