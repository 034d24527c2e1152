/*
 * Exposes REST endpoints under /test that start test runs, query stored runs, accept events posted
 * back for a run and report a run's status. Starting a run delegates to TestRunner with a callback
 * base URI. An event either aborts a run through the same runner or goes to the EventDispatcher
 * with the sender's host and the top-level run id added. Queries read TestRuns, optionally
 * filtered to one day, and the status combines TestRunStatusProvider with the stored qualification
 * once a run has finished.
 */
package com.torrotro.xltest.resources;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.domain.TestRunId;
import com.torrotro.xltest.repository.TestRuns;
import com.torrotro.xltest.service.EventDispatcher;
import com.torrotro.xltest.service.TestRunStatusProvider;
import com.torrotro.xltest.service.TestRunner;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/test")
@Produces("application/json")
@Consumes("application/json")
public class TestController {

    private static final Logger LOG = LoggerFactory.getLogger(TestController.class);
    private final TestRunner testRunner;
    private final TestRunStatusProvider testRunStatusProvider;
    private final TestRuns testRuns;
    private final EventDispatcher eventDispatcher;

    @Autowired
    public TestController(TestRunner testRunner, EventDispatcher eventDispatcher, TestRunStatusProvider testRunStatusProvider, TestRuns testRuns) {
        this.testRunner = testRunner;
        this.testRunStatusProvider = testRunStatusProvider;
        this.testRuns = testRuns;
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * Run a test by sending a JSON representation of a {@link com.torrotro.xltest.domain.TestRun} to this URL with a POST command.
     */
    @POST
    @Path("/")
    public TestRun fireTest(TestRun testRun, @HeaderParam("xltest-base") String xlTestBase, @Context UriInfo uriInfo) throws IOException, InterruptedException {
        URI xlTestBaseUri;
        // The xltest-base header overrides the request URI: a header value B gives B + "/test",
        // and without the header the absolute URI of this request is used.
        if (xlTestBase != null) {
            xlTestBaseUri = URI.create(xlTestBase + "/test");
        } else {
            xlTestBaseUri = uriInfo.getAbsolutePath();
        }
        return testRunner.run(testRun, xlTestBaseUri);
    }

    /**
     * Return a collection of consolidated {@link com.torrotro.xltest.domain.TestRun} instances that match the query
     * request. A query is given under query parameter form, such as `p=key:value`. Only equality searches are supported.
     */
    @GET
    @Path("/")
    public Collection<TestRun> getTestRuns(@QueryParam("p") List<String> queries, @QueryParam("date") String queryDate) {
        final SearchParameters searchParameters = new SearchParameters();
        LOG.info("Query test runs for fields {} on date {}", queries, queryDate);
        addQueryParameters(searchParameters, queries);

        Collection<TestRun> runs = testRuns.getTestRuns(searchParameters);

        if (queryDate != null) {
            DateTime startTime = DateTime.parse(queryDate);
            LOG.info("Query test runs from {}", startTime);
            // Covers 24 hours from the parsed start, with the start included and the end excluded,
            // so a start at midnight selects that calendar day. A date that cannot be parsed
            // throws from DateTime.parse.
            final Interval dateRange = new Interval(startTime, Duration.standardDays(1));

            // Collections2.filter returns a live view over runs rather than a copy; runs with no
            // start time are dropped.
            return Collections2.filter(runs, new Predicate<TestRun>() {
                @Override
                public boolean apply(TestRun testRun) {
                    return testRun.getStartTime() != null && dateRange.contains(testRun.getStartTime().getTime());
                }
            });
        } else {
            return runs;
        }
    }

    void addQueryParameters(SearchParameters searchParameters, List<String> queries) {
        for (String q : queries) {
            // The limit of 2 keeps any later colons in the value: "name: a:b" gives field "name"
            // and value "a:b". Input with no colon throws.
            String[] nameValue = q.split(":", 2);
            if (nameValue.length != 2) {
                throw new IllegalArgumentException("query should have format 'field:value'");
            }
            searchParameters.addProperty(nameValue[0].trim(), nameValue[1].trim());
        }
    }

    /**
     * The .+ pattern lets the run id contain slashes, so a nested run id reaches this method
     * whole.
     */
    @POST
    @Path("/{testRunId:.+}")
    public String receiveEvent(@Context HttpServletRequest request, @PathParam("testRunId") String testRunId, Event event) {
        LOG.info("Received event {} for run {}", event.getType(), testRunId);
        // A STOP event is handled here and never dispatched; every other event is copied with the
        // sender's host and the top-level run id added as properties.
        if ("STOP".equals(event.getType())) {
            LOG.info("Attempting to abort test run {} due to STOP event.", testRunId);
            testRunner.abort(new TestRunId(testRunId));
        } else {
            eventDispatcher.notify(new TestRunId(testRunId), new Event(event, Event.props(
                    "_host", request.getRemoteHost(),
                    "run_id", new TestRunId(testRunId).getTopLevel().toString())));
        }
        return "";
    }

    @GET
    @Path("/{testRunId:.+}")
    public String getTestRun(@PathParam("testRunId") String testRunId) {
        // TreeMap keeps the keys sorted so the JSON field order is stable; qualification data is
        // added only after the run has stopped, and a key named running in it would replace the
        // flag.
        Map<String, Object> resultObject = new TreeMap<String, Object>();
        boolean running = testRunStatusProvider.isRunning(new TestRunId(testRunId));
        resultObject.put("running", running);
        if (!running) resultObject.putAll(testRuns.getQualification(new TestRunId(testRunId)));
        return JsonProviderFactory.createProvider().toJson(resultObject);
    }

}
