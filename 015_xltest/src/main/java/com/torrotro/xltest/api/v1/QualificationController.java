/*
 * Serves the latest qualification outcome of one named test specification as JSON, in answer to a
 * GET request. The handler checks the testSpecification query parameter, loads the specification
 * from the repository, and then asks the same repository for that specification's latest
 * qualification result. Whether a result is present, together with whether the specification has a
 * qualification type, decides which of four kinds of response comes back. @NoCache marks every
 * response as not cacheable.
 */
package com.torrotro.xltest.api.v1;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.repository.TestSpecificationRepository;

import java.util.LinkedHashMap;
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

import org.jboss.resteasy.annotations.cache.NoCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/v1/qualifications")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class QualificationController {
    /**
     * These key names are public, so other code can read the JSON maps built here by the same
     * keys.
     */
    public static final String MESSAGE = "message";
    public static final String RESULT = "result";
    private static final String TIME = "time";
    private static final String STATUS = "status";
    private final TestSpecificationRepository testSpecificationRepository;

    @Autowired
    public QualificationController(TestSpecificationRepository testSpecificationRepository) {
        this.testSpecificationRepository = testSpecificationRepository;
    }

    @Path("/")
    @GET
    public Response getQualificationByName(@QueryParam("testSpecification") String testSpecification, @Context UriInfo uriInfo) {
        // A missing or empty parameter is rejected with a 400 status before the repository is
        // called. The map carries its own status and error_code fields next to the message.
        if (Strings.isNullOrEmpty(testSpecification)) {
            Map<String, String> result = new LinkedHashMap<>();
            result.put(MESSAGE, "A test specification is required in the testSpecification query parameter");
            result.put(STATUS, "400");
            result.put("error_code", "object.not.found");
            return Response.status(400).entity(result).build();
        }
        // A LinkedHashMap keeps insertion order, so the JSON fields come out in the order they are
        // put.
        Map<String, Object> result = new LinkedHashMap<>();
        BaseTestSpecification testSpec = testSpecificationRepository.get(testSpecification);
        // The lookup takes the loaded specification object, not its name.
        Optional<QualificationResult> qualificationResult = testSpecificationRepository.getLatestQualificationResult(testSpec);

        // With no result and no qualification type, the response is 204 with no body.
        if (!qualificationResult.isPresent() && !testSpec.hasQualificationType()) {
            return Response.noContent().build();
        }
        // A specification that has a qualification type but no result yet gets a 200 response. It
        // carries result false and error_code no.qualification.results, so the caller gets a
        // negative answer instead of an error status.
        if (!qualificationResult.isPresent()) {
            result.put(RESULT, false);
            result.put(MESSAGE, "No results available for this test specification");
            result.put("error_code", "no.qualification.results");
            return Response.status(200).entity(result).build();
        }
        // PASSED and FAILED both answer 200 with the message, time and result fields. They differ
        // only in the boolean. Any other result value falls to default and throws, which ends the
        // request with an exception.
        switch (qualificationResult.get().getResult()) {
            case PASSED:
                result.put(RESULT, true);
                result.put(MESSAGE, qualificationResult.get().getLastFailureReason());
                result.put(TIME, qualificationResult.get().getTime().toString());
                return Response.ok(result).build();
            case FAILED:
                result.put(RESULT, false);
                result.put(MESSAGE, qualificationResult.get().getLastFailureReason());
                result.put(TIME, qualificationResult.get().getTime().toString());
                return Response.ok(result).build();
            default:
                throw new RuntimeException("Forgot to implement case: " + qualificationResult.get().getResult());
        }
    }
}
