/*
 * Creates reports by descriptor name and runs them against a test run. createReport instantiates
 * the named Report type with a random UUID as its id. generateReport autowires Spring dependencies
 * into the report, attaches the query parameters, date range and parsed tags as attributes, then
 * calls compute and returns the output together with the lowercased report type.
 */
package com.torrotro.xltest.service;

import com.google.common.base.Splitter;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.xlt.plugin.api.testrun.TestRun;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.domain.Report;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public class ReportService {
    private static final Logger LOG = LoggerFactory.getLogger(ReportService.class);

    private final TestRunsRepository testRunsRepository;
    private final AutowireCapableBeanFactory beanFactory;


    public ReportService(TestRunsRepository testRunsRepository, AutowireCapableBeanFactory beanFactory) {
        this.testRunsRepository = testRunsRepository;
        this.beanFactory = beanFactory;
    }


    /**
     * A null report gives an empty map. Otherwise queryParameters must be non-null, because
     * containsKey is called on it.
     */
    public Map<String, Object> generateReport(TestRun testRun, Report report, Map<String, String> queryParameters, Date startDate, Date endDate) {
        if (report != null) {
            beanFactory.autowireBean(report);
            report.addAttribute("query_parameters", queryParameters);
            report.addAttribute("start_date", startDate);
            report.addAttribute("end_date", endDate);
            if (queryParameters.containsKey("tags")) {
                // Tags are separated by ';' and empty pieces are dropped, so "smoke;;ui;" becomes
                // [smoke, ui]. Without a "tags" parameter the attribute is still set, to an empty
                // list.
                report.addAttribute("tags", Splitter.on(";").omitEmptyStrings().splitToList(queryParameters.get("tags")));
            } else {
                report.addAttribute("tags", Collections.<String>emptyList());
            }

            // A TreeMap keeps the keys sorted, so "report" comes before "type" when the map is
            // serialized.
            Map<String, Object> resultObject = new TreeMap<>();
            resultObject.put("type", report.getReportType().toLowerCase());

            resultObject.put("report", report.compute(testRun, testRunsRepository));
            return resultObject;
        }
        return Collections.emptyMap();
    }

    public Report createReport(String reportName) {
        return (Report) DescriptorRegistry.getDescriptor(reportName).newInstance(UUID.randomUUID().toString());
    }
}
