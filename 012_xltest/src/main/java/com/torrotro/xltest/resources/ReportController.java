/*
 * Computes reports for test runs over REST. A report is read by name under
 * "Configuration/Reports/" or posted as the body. The run comes from the path id or, for a
 * specification name, is its run with the latest start time. Every path meets in the private
 * generateReport, which wires Spring dependencies into the report and adds the query parameters
 * and start and end dates as attributes. It returns a sorted map holding the lower-cased report
 * type and the computed result, which JsonPath's provider turns into JSON. A listing endpoint
 * returns all reports after checking that the run exists.
 */
package com.torrotro.xltest.resources;

import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.xltest.domain.Report;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.repository.NotFoundException;
import com.torrotro.xltest.repository.TestRunsRepository;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Controller;

import static javax.servlet.http.HttpServletResponse.SC_NOT_FOUND;

@Controller
@Path("/reports")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ReportController {
    private static final Logger LOG = LoggerFactory.getLogger(ReportController.class);

    private final RepositoryService repositoryService;
    private final TestRunsRepository testRunsRepository;
    private final AutowireCapableBeanFactory beanFactory;

    @Autowired
    public ReportController(RepositoryService repositoryService, TestRunsRepository testRunsRepository, AutowireCapableBeanFactory beanFactory) {
        this.repositoryService = repositoryService;
        this.testRunsRepository = testRunsRepository;
        this.beanFactory = beanFactory;
    }

    @GET
    @Path("/{testRunId:[\\w-]+}")
    public Collection<Report> getReports(@PathParam("testRunId") String testRunId, @Context HttpServletResponse response) throws IOException {
        try {
            // A malformed id makes UUID.fromString throw IllegalArgumentException, which this
            // catch does not handle; the run found here is used only in the error message.
            TestRun testRun = testRunsRepository.getTestRun(UUID.fromString(testRunId));
            List<Report> reports = findReportForTestSetDefinitionType();
            if ((reports == null) || (reports.isEmpty())) {
                // sendError writes the 404 itself, and the method then returns null as the body.
                response.sendError(SC_NOT_FOUND, "Can't find any Report associated to test runs of: " + testRun.getId());
            } else {
                return reports;
            }
        } catch (NotFoundException e) {
            response.sendError(SC_NOT_FOUND, "Can't find test run");
        }
        return null;
    }

    private List<Report> findReportForTestSetDefinitionType() {
        // Lists every item of the Report type; nothing narrows the search to the run.
        final SearchParameters query = new SearchParameters().setType(Type.valueOf(Report.class));
        List<Report> reports = repositoryService.listEntities(query);
        return reports;
    }

    @GET
    @Path("/{testRunId:[\\w-]+}/Configuration/Reports/{reportName:.*}")
    public String generateReport(@PathParam("testRunId") String testRunId, @PathParam("reportName") String reportName, @Context UriInfo uriInfo) throws IOException {
        Report report = repositoryService.read("Configuration/Reports/" + reportName);
        LOG.info("Found report with value {}", report);
        // Query parameters are reduced to their first values before they reach the report.
        final Map<String, Object> resultObject = generateReport(UUID.fromString(testRunId), report, convertMultivaluedMapToMap(uriInfo.getQueryParameters()));
        return JsonProviderFactory.createProvider().toJson(resultObject);
    }

    @GET
    @Path("/{reportName}/testspecification/{testSpecificationName:.*}")
    public Response generateReportFromTestSpecification(@PathParam("testSpecificationName") String testSpecificationName, @PathParam("reportName") String reportName, @Context UriInfo uriInfo) throws IOException {
        UUID testRunId = findLastRunOf(testSpecificationName);

        if (testRunId == null) {
            // A specification with no runs gets 204 No Content rather than an error.
            return Response.noContent().build();
        } else {
            Report report = repositoryService.read("Configuration/Reports/" + reportName);
            final Map<String, Object> resultObject = generateReport(testRunId, report, convertMultivaluedMapToMap(uriInfo.getQueryParameters()));
            return Response.ok(JsonProviderFactory.createProvider().toJson(resultObject)).build();
        }
    }

    /**
     * Scans all runs linearly, and only a strictly later start time replaces the current pick, so
     * of two runs started at the same time the first one met wins.
     */
    private UUID findLastRunOf(String testSpecificationName) {
        TestRun lastTestRun = null;
        for (TestRun testRun : testRunsRepository.getAllTestRuns()) {
            if (testRun.getTestSpecificationName().equals(testSpecificationName)) {
                if (lastTestRun == null) {
                    lastTestRun = testRun;
                } else if (testRun.getStartTime().after(lastTestRun.getStartTime())) {
                    lastTestRun = testRun;
                }
            }
        }
        return lastTestRun == null ? null : lastTestRun.getTestRunId();
    }


    @POST
    @Path("/{testRunId:.+}")
    public String generateReport(@PathParam("testRunId") String testRunId, Report report, @Context UriInfo uriInfo) {
        final Map<String, Object> resultObject = generateReport(UUID.fromString(testRunId), report, convertMultivaluedMapToMap(uriInfo.getQueryParameters()));
        return JsonProviderFactory.createProvider().toJson(resultObject);
    }

    private Map<String,String> convertMultivaluedMapToMap(MultivaluedMap<String, String> multivaluedMap) {
        // TreeMap keeps the keys sorted; ?a=1&a=2 gives a -> 1.
        Map<String,String> map = new TreeMap<String, String>();
        for (String key : multivaluedMap.keySet()) {
            map.put(key, multivaluedMap.getFirst(key));
        }
        return map;
    }


    private Map<String, Object> generateReport(UUID testRunId, Report report, Map<String, String> queryParameters) {
        TestRun run = testRunsRepository.getTestRun(testRunId);
        return generateReport(run, report, queryParameters);
    }

    private Map<String, Object> generateReport(TestRun testRun, Report report, Map<String, String> queryParameters) {
        // A null report gives an empty map, which serializes to {}.
        if (report != null) {
            // Dependencies are wired before compute, and the attributes are set on each call,
            // replacing those of an earlier call on the same instance.
            beanFactory.autowireBean(report);
            report.addAttribute("queryParameters", queryParameters);
            // The run repository parses the optional startDate and endDate query values into the
            // dates the report reads.
            report.addAttribute("startDate", testRunsRepository.makeStartDateIfProvided(queryParameters.get("startDate")));
            report.addAttribute("endDate", testRunsRepository.makeEndDateIfProvided(queryParameters.get("endDate")));
            // TreeMap orders the output keys, so "report" comes before "type" in the JSON.
            final Map<String, Object> resultObject = new TreeMap<String, Object>();
            resultObject.put("type", report.getReportType().toLowerCase());
            resultObject.put("report", report.compute(testRun));
            return resultObject;
        }
        return Collections.emptyMap();
    }

}
