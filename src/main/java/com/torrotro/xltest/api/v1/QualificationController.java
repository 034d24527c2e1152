/*
 * Answers whether a test specification qualifies. The request's query parameters, first value per
 * key, are passed as filters to QualificationFinder. For a TestSpecificationSet, each member is
 * evaluated with the same filters and the finder combines the sub-results. The outcome becomes a
 * JSON body with result, message and time, or a 404 when no results exist.
 */
package com.torrotro.xltest.api.v1;

import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.domain.TestSpecificationSet;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.service.QualificationFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/v1/qualifications")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class QualificationController {
    public static final String MESSAGE = "message";
    public static final String RESULT = "result";
    private static final String TIME = "time";
    private static final String STATUS = "status";
    private final TestSpecificationRepository testSpecificationRepository;
    private final QualificationFinder qualificationFinder;

    @Autowired
    public QualificationController(TestSpecificationRepository testSpecificationRepository, QualificationFinder qualificationFinder) {
        this.testSpecificationRepository = testSpecificationRepository;
        this.qualificationFinder = qualificationFinder;
    }

    @Path("/")
    @GET
    public Response getQualificationByName(
            @QueryParam("testSpecification") String testSpecification,
            @Context UriInfo uriInfo) {

        // A missing or empty parameter is rejected with 400 before any repository lookup.
        // LinkedHashMap keeps the body keys in insertion order.
        if (StringUtils.isEmpty(testSpecification)) {
            Map<String, String> result = new LinkedHashMap<String, String>();
            result.put(MESSAGE, "A test specification is required in the testSpecification query parameter");
            result.put(STATUS, "400");
            result.put("error_code", "object.not.found");
            return Response.status(Response.Status.BAD_REQUEST).entity(result).build();

        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();

        BaseTestSpecification testSpec = testSpecificationRepository.get(testSpecification);

        Map<String, String> query = new HashMap<String, String>();
        // Only the first value of each query parameter is kept. The testSpecification parameter
        // itself is included, so ?testSpecification=x&env=y reaches the finder with both keys.
        for (String key : uriInfo.getQueryParameters().keySet()) {
            query.put(key, uriInfo.getQueryParameters().getFirst(key));
        }

        QualificationResult qualificationResult;
        if (testSpec instanceof TestSpecificationSet) {
            qualificationResult = getQualificationResultForSet(testSpec, query);
        } else {
            query.put("testSpecification", testSpecification);
            qualificationResult = qualificationFinder.getFilteredResult(query);
        }

        // PASSED and FAILED both return 200 with a message and time; only the boolean result
        // differs. The message is the failure reason in both cases.
        switch (qualificationResult.getResult()) {
            case PASSED:
                result.put(RESULT, true);
                result.put(MESSAGE, qualificationResult.getFailureReason());
                result.put(TIME, qualificationResult.getTime().toString());
                return Response.ok(result).build();

            case FAILED:
                result.put(RESULT, false);
                result.put(MESSAGE, qualificationResult.getFailureReason());
                result.put(TIME, qualificationResult.getTime().toString());
                return Response.ok(result).build();

            // No results gives a 404 with an error_code and no time field.
            case NOT_FOUND:
                result.put(RESULT, false);
                result.put(MESSAGE, "No results available for this testSpecification");
                result.put("error_code", "no.qualification.results");
                return Response.status(Response.Status.NOT_FOUND).entity(result).build();

            // Any other result value throws a RuntimeException instead of producing a response.
            default:
                throw new RuntimeException("Forgot to implement case");
        }


    }

    /**
     * Reuses the caller's query map, rewriting testSpecification to each member's name before each
     * lookup, so every member shares the other filters. After the loop the map holds the last
     * member's name. An empty set passes an empty list to getQualificationResult.
     */
    private QualificationResult getQualificationResultForSet(BaseTestSpecification testSpec, Map<String, String> query) {
        TestSpecificationSet set = (TestSpecificationSet) testSpec;
        List<QualificationResult> subResults = new ArrayList<QualificationResult>();
        for (BaseTestSpecification bts : set.getTestSpecifications()) {
            query.put("testSpecification", bts.getName());
            subResults.add(qualificationFinder.getFilteredResult(query));
        }
        return qualificationFinder.getQualificationResult(subResults);
    }

}
