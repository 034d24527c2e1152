/*
 * Serves test run status as JSON and accepts events posted for a run. Each incoming event is
 * wrapped with a receive timestamp, the specification id from the path and the caller's remote
 * host, then inserted through the event repository. Both endpoints parse the run id with
 * UUID.fromString, so an id that is not a valid UUID throws IllegalArgumentException.
 */
package com.torrotro.xltest.api.internal;

import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.repository.TestRunsRepository;
import com.torrotro.xltest.service.EventRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/test")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class TestController {
    private static final Logger LOG = LoggerFactory.getLogger(TestController.class);

    private final TestRunsRepository testRunsRepository;
    private final EventRepository eventRepository;
    

    @Autowired
    public TestController(TestRunsRepository testRunsRepository, EventRepository eventRepository) {
        this.testRunsRepository = testRunsRepository;
        this.eventRepository = eventRepository;
    }

    /**
     * Turns "field:value" strings into a map of trimmed names to trimmed values. The split limit
     * of 2 keeps any later colons in the value, so "time: 10:30" gives "time" -> "10:30". A string
     * without a colon throws, and a repeated field keeps its last value.
     */
    Map addQueryParameters(List<String> queries) {
        Map searchParameters = new HashMap();
        for (String q : queries) {
            String[] nameValue = q.split(":", 2);
            if (nameValue.length != 2) {
                throw new IllegalArgumentException("query should have format 'field:value'");
            }
            searchParameters.put(nameValue[0].trim(), nameValue[1].trim());
        }
        return searchParameters;
    }

    @GET
    @Path("/{testRunId:[\\w-]+}")
    public String getTestRun(@PathParam("testRunId") String testRunId) {
        // TreeMap sorts the keys, so the JSON output order is stable, with "qualification" before
        // "running".
        final Map<String, Object> resultObject = new TreeMap<String, Object>();
        final TestRun testRun = testRunsRepository.getTestRun(UUID.fromString(testRunId));
        resultObject.put("running", !testRun.isFinished());
        // The qualification is added only once the run has finished, so an unfinished run yields
        // just {"running":true}.
        if (testRun.isFinished()) {
            resultObject.put("qualification", testRun.getQualificationResult());
        }
        return JsonProviderFactory.createProvider().toJson(resultObject);
    }

    @POST
    @Path("/{testSpecificationId}/{testRunId:.+}")
    public Response receiveEvent(@Context HttpServletRequest request, @PathParam("testSpecificationId") String testSpecificationId, @PathParam("testRunId") String testRunId, Event event) {
        LOG.info("Received event {} for run {}", event.getType(), testRunId);
        // A new Event is built from the run UUID, the posted body and extra props rather than
        // storing the body as received. The timestamp is server time at receipt, not a value sent
        // by the client.
        eventRepository.insert(new Event(UUID.fromString(testRunId), event, Event.props("timestamp", System.currentTimeMillis(), "testSpecification", testSpecificationId, "_host", request.getRemoteHost())));
        return Response.ok().build();
    }
}
