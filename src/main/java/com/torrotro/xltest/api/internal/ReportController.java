/*
 * Computes reports over test runs and returns the results as JSON. Two GET routes create a report
 * by descriptor name: one picks the latest run of a specification within a date window built from
 * date and range, and the other uses a given run and that run's own start and finish times. The
 * POST route takes the report object from the body and reads its window from the startDate and
 * endDate query parameters. In every path the report gets Spring injection, then attributes, then
 * compute; the result is a map with its lowercased type and its output.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xltest.domain.Report;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.repository.TagsRepository;
import com.torrotro.xltest.repository.TestRunsRepository;
import com.torrotro.xltest.utils.JcrUtils;
import com.torrotro.xltest.utils.PeriodToDates;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;

@Controller
@Path("/api/internal/reports")
@Consumes({"application/json"})
@Produces({"application/json"})
@NoCache
public class ReportController {
    private static final Logger LOG = LoggerFactory.getLogger(ReportController.class);

    private final RepositoryService repositoryService;
    private final TagsRepository tagsRepository;
    private final TestRunsRepository testRunsRepository;
    private final AutowireCapableBeanFactory beanFactory;

    @Autowired
    public ReportController(RepositoryService repositoryService, TestRunsRepository testRunsRepository, AutowireCapableBeanFactory beanFactory, TagsRepository tagsRepository) {
        this.repositoryService = repositoryService;
        this.testRunsRepository = testRunsRepository;
        this.beanFactory = beanFactory;
        this.tagsRepository = tagsRepository;
    }

    @GET
    @Path("/{reportName}/testspecification/{testSpecificationName:.*}")
    public Response generateReportFromTestSpecification(@PathParam("testSpecificationName") String testSpecificationName, @PathParam("reportName") String reportName, @Context UriInfo uriInfo, @QueryParam("date") String date, @QueryParam("range") String range) throws IOException {
        // A missing, blank or "now" date means the current moment; any other value goes through
        // DateTime.parse, which throws on text it cannot read.
        DateTime parsedDate = DateTime.now();
        if (StringUtils.hasText(date) && !"now".equals(date)) {
            parsedDate = DateTime.parse(date);
        }

        // PeriodToDates derives the window start from range and the window end from the chosen
        // date; both bound the run search and are later handed to the report.
        PeriodToDates period = new PeriodToDates(parsedDate);
        DateTime startDate = period.getBeginDateOf(range);
        DateTime endDate = period.getEndDateWithTimeEndOfDay();

        // The repository is searched with the encoded form of the specification name, using the
        // window as epoch milliseconds.
        TestRun latestTestRun = testRunsRepository.getLatestTestRun(JcrUtils.encodeJcrId(testSpecificationName), startDate.getMillis(), endDate.getMillis());
        // When no run falls inside the window, the endpoint answers 204 instead of an error.
        if (latestTestRun == null) return Response.noContent().build();

        // Every query parameter, including date and range, is passed through to the report as
        // well.
        Map<String, Object> resultObject = generateReportTheAwesomeWay(latestTestRun, reportName, convertMultivaluedMapToMap(uriInfo.getQueryParameters()), startDate.toDate(), endDate.toDate());
        return Response.ok(JsonProviderFactory.createProvider().toJson(resultObject)).build();
    }

    @GET
    @Path("/{reportName}/testrun/{testRunId:.*}")
    public Response generateReportFromTestRun(@PathParam("testRunId") String testRunId, @PathParam("reportName") String reportName, @Context UriInfo uriInfo) throws IOException {
        TestRun testRun = testRunsRepository.getTestRun(testRunId);
        if (testRun == null) return Response.noContent().build();

        // Here the window comes from the run itself, so no date or range parameters are needed.
        Map<String, Object> resultObject = generateReportTheAwesomeWay(testRun, reportName, convertMultivaluedMapToMap(uriInfo.getQueryParameters()), testRun.getStartTime(), testRun.getFinishedTime());
        return Response.ok(JsonProviderFactory.createProvider().toJson(resultObject)).build();
    }

    @POST
    @Path("/{testRunId:.+}")
    public String generateReport(@PathParam("testRunId") String testRunId, Report report, @Context UriInfo uriInfo) {
        // The path id must be a UUID string; UUID.fromString throws IllegalArgumentException
        // before any repository access otherwise.
        Map<String, Object> resultObject = generateReport(UUID.fromString(testRunId), report, convertMultivaluedMapToMap(uriInfo.getQueryParameters()));
        return JsonProviderFactory.createProvider().toJson(resultObject);
    }

    // Flattens query parameters into one string per key. A single value is kept as is and repeated
    // values are joined with ";", so tags=a&tags=b becomes "a;b". The TreeMap keeps the keys
    // sorted.
    private Map<String, String> convertMultivaluedMapToMap(MultivaluedMap<String, String> multivaluedMap) {
        Map<String, String> map = new TreeMap<>();
        for (String key : multivaluedMap.keySet()) {
            if (multivaluedMap.get(key).size() == 1) {
                map.put(key, multivaluedMap.getFirst(key));
            } else {
                map.put(key, Joiner.on(";").join(multivaluedMap.get(key)));
            }

        }

        return map;
    }

    private Map<String, Object> generateReport(UUID testRunId, Report report, Map<String, String> queryParameters) {
        // Resolves the run by UUID and then shares the computing logic with the other overload.
        return generateReport(testRunsRepository.getTestRun(testRunId), report, queryParameters);
    }

    private Map<String, Object> generateReport(TestRun testRun, Report report, Map<String, String> queryParameters) {
        // A null report produces an empty map, which serializes as {}.
        if (report != null) {
            // The report instance is not a Spring bean, so autowireBean injects its dependencies
            // before compute runs.
            beanFactory.autowireBean(report);
            report.addAttribute("queryParameters", queryParameters);

            // Both bounds come from epoch-millisecond query values, with defaults filled in by the
            // helpers below.
            report.addAttribute("startDate", makeStartDateIfProvided(queryParameters.get("startDate")));
            report.addAttribute("endDate", makeEndDateIfProvided(queryParameters.get("endDate")));

            // The TreeMap serializes the keys in sorted order, report before type.
            Map<String, Object> resultObject = new TreeMap<>();
            resultObject.put("type", report.getReportType().toLowerCase());
            resultObject.put("report", report.compute(testRun));

            return resultObject;
        } else {
            return Collections.emptyMap();
        }
    }

    // The default start is two weeks before now, at the start of that day in the default time
    // zone; a request at any hour on the 15th gets midnight on the 1st.
    private Date makeStartDateIfProvided(String dateString) {
        Date result = parseDateString(dateString);
        if (result == null) {
            result = new DateTime().minusWeeks(2).withTimeAtStartOfDay().toDate();
        }
        return result;
    }

    // The default end is the current instant, untruncated, while a supplied endDate is cut to the
    // start of its day by parseDateString.
    private Date makeEndDateIfProvided(String dateString) {
        Date result = parseDateString(dateString);
        if (result == null) {
            result = new Date();
        }
        return result;
    }

    // Reads the value as epoch milliseconds and truncates it to the start of that day. Blank text
    // returns null, and so does unparseable text after an error is logged, so the callers fall
    // back to their defaults.
    private Date parseDateString(String dateString) {
        if (StringUtils.hasText(dateString)) {
            try {
                DateTime dateTime = new DateTime(Long.parseLong(dateString));
                return dateTime.withTimeAtStartOfDay().toDate();
            } catch (Exception e) {
                LOG.error("Unable to convert dateString (expected to be timestamp) [" + dateString + "] into Date.");
            }
        }
        return null;
    }

    private Map<String, Object> generateReportTheAwesomeWay(TestRun testRun, String reportName, Map<String, String> queryParameters, Date startDate, Date endDate) {
        // The report name must be a registered descriptor name; the new instance gets a random
        // UUID string as its id.
        Descriptor descriptor = DescriptorRegistry.getDescriptor(reportName);
        Report report = descriptor.newInstance(UUID.randomUUID().toString());

        if (report != null) {
            beanFactory.autowireBean(report);
            report.addAttribute("queryParameters", queryParameters);

            report.addAttribute("startDate", startDate);
            report.addAttribute("endDate", endDate);
            // Tags are split on ";" with empty pieces dropped, so "a;;b" gives [a, b]; this undoes
            // the joining of repeated tags parameters done in convertMultivaluedMapToMap.
            if (queryParameters.containsKey("tags")) {
                report.addAttribute("tags", Splitter.on(";").omitEmptyStrings().splitToList(queryParameters.get("tags")));
            } else {
                report.addAttribute("tags", new HashMap<>());
            }
            Map<String, Object> resultObject = new TreeMap<>();
            resultObject.put("type", report.getReportType().toLowerCase());
            resultObject.put("report", report.compute(testRun));

            return resultObject;
        } else {
            return Collections.emptyMap();
        }
    }
}
