package com.torrotro.xltest.domain;

import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * Its script, xlt/PerformanceTestsReport.py, lists the performance results of a run: requests,
 * response times and their deviation.
 */
@Metadata(
        description = "Performance test results of a test run.",
        root = Metadata.ConfigurationItemRoot.CONFIGURATION,
        versioned = false
)
public class PerformanceTestsReport extends Report {

    public PerformanceTestsReport() {
        setReportType("table");
        setTitle("Performance test results");
        setUserFriendlyDescription("Number of requests and response times of the performance test.");
        setIconName("performance-tests-report.png");
        setApplicableCategories(Sets.newHashSet("performance"));
    }
}
