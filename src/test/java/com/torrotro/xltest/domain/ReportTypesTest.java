/*
 * Each test rebuilds a TestRunImpl from an importStarted event followed by the given results. It
 * creates a report type through its type descriptor, attaches the query parameters as an attribute
 * and computes the report over the run. The functional report groups results by the ';'-separated
 * parts of their names. The "prefix" parameter moves down one level of that grouping. The
 * performance report keeps only the run's performance results.
 */
package com.torrotro.xltest.domain;

import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.torrotro.xltest.domain.Event.props;
import static org.junit.Assert.assertEquals;

/**
 * The report types computed through their scripts over a run rebuilt from its events.
 */
public class ReportTypesTest {

    private static final UUID RUN_ID = UUID.randomUUID();

    @BeforeClass
    public static void boot() {
        LocalBooter.boot();
    }

    @Test
    public void functionalReportCountsPassedAndFailedResultsPerNodeBelowThePrefix() {
        // Three results fall under "Shop" and one under "Admin", and only "Shop;search;8" failed.
        TestRun run = run(result("Shop;log in;3", "PASSED"), result("Shop;search;8", "FAILED"), result("Shop;search;9", "PASSED"), result("Admin;users;2", "PASSED"));

        Map<String, Object> top = compute(FunctionalTestsReport.class, run, Collections.<String, String>emptyMap());
        assertEquals(3, top.get("passed"));
        assertEquals(1, top.get("failed"));
        // Without a prefix, the rows are the first name parts; "Admin" comes before "Shop" here
        // even though its result was added last.
        assertEquals(Arrays.asList("Admin", "Shop"), names(top));

        Map<String, Object> shop = compute(FunctionalTestsReport.class, run, Collections.singletonMap("prefix", "Shop"));
        // With prefix "Shop", the rows are the second name parts, so the two "search" results
        // share one row.
        assertEquals(Arrays.asList("log in", "search"), names(shop));
        Map<String, Object> search = ((List<Map<String, Object>>) shop.get("rows")).get(1);
        // A row's prefix is the parent prefix joined to the row name with ';'.
        assertEquals("Shop;search", search.get("prefix"));
        assertEquals(1, search.get("passed"));
        // The "search" row counts "Shop;search;9" as passed and "Shop;search;8" as failed.
        assertEquals(1, search.get("failed"));
    }

    @Test
    public void performanceReportListsThePerformanceResultsOfTheRun() {
        Event performance = Event.withRunId(RUN_ID, Event.PERFORMANCE_RESULT).setTotalNumberOfRequests(1000).setTotalNumberOfNotOkRequests(12).setMeanResponseTime(310);
        TestRun run = run(performance, result("Shop;log in;3", "PASSED"));

        List<Map<String, Object>> rows = (List<Map<String, Object>>) compute(PerformanceTestsReport.class, run, Collections.<String, String>emptyMap()).get("rows");
        // The functional result in the same run adds no row, so only the performance result is
        // listed.
        assertEquals(1, rows.size());
        // Row keys are dotted names such as "numberOfRequests.total" used as flat map keys, and
        // their values are longs.
        assertEquals(1000L, rows.get(0).get("numberOfRequests.total"));
        assertEquals(310L, rows.get(0).get("meanResponseTime.total"));
        assertEquals(null, rows.get(0).get("runId"));
    }

    /**
     * The query parameters reach the report only through the "queryParameters" attribute; the
     * result map is cast without a check.
     */
    private static Map<String, Object> compute(Class<? extends Report> reportType, TestRun run, Map<String, String> queryParameters) {
        Report report = Type.valueOf(reportType).getDescriptor().newInstance("report");
        report.addAttribute("queryParameters", queryParameters);
        return (Map<String, Object>) report.compute(run);
    }

    private static TestRun run(Event... results) {
        List<Event> events = new ArrayList<Event>();
        events.add(Event.createImportStartedEvent(RUN_ID, "spec", 1000L));
        events.addAll(Arrays.asList(results));
        return new TestRunImpl(events);
    }

    private static Event result(String name, String result) {
        return new Event(RUN_ID, Event.FUNCTIONAL_RESULT, props("name", name, "result", result));
    }

    /**
     * Returns the "name" of each row in the order the report lists them.
     */
    private static List<Object> names(Map<String, Object> report) {
        List<Object> names = new ArrayList<Object>();
        for (Map<String, Object> row : (List<Map<String, Object>>) report.get("rows")) {
            names.add(row.get("name"));
        }
        return names;
    }
}
