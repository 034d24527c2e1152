package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * Its script, xlt/FunctionalTestsReport.py, counts the passed and failed functional results of a
 * run, per node of the test hierarchy below the "prefix" query parameter. The category stays
 * Report's default, functional.
 */
@Metadata(
        description = "Passed and failed functional test results of a test run.",
        root = Metadata.ConfigurationItemRoot.CONFIGURATION,
        versioned = false
)
public class FunctionalTestsReport extends Report {

    public FunctionalTestsReport() {
        setReportType("table");
        setTitle("Functional test results");
        setUserFriendlyDescription("How many tests passed and failed, per level of the test hierarchy.");
        setIconName("functional-tests-report.png");
    }
}
