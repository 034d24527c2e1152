/*
 * Checks the report endpoints of a running TestServer with its demo data, after
 * importCucumberResults has pushed one Cucumber file into demo-functional, once for the whole
 * class, and kept the testRunId it was answered with. Reports are requested per specification
 * within a date range, per run narrowed to a prefix, by posting a report configuration item, and
 * through the report type of a dashboard tile.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.io.Resources;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xltest.SpringContextHolder;
import com.torrotro.xltest.TestServer;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.domain.DashboardTile;
import com.torrotro.xltest.repository.DashboardRepository;

import java.util.Collections;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;


import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

/**
 * The report jobs over HTTP, on a Cucumber run imported into the demo functional specification and
 * on the demo performance runs.
 */
public class ReportControllerTest {

    private static final String ADMIN = "admin:admin";
    private static final String FUNCTIONAL = "/api/internal/reports/xlt.FunctionalTestsReport";

    @ClassRule
    public static final TestServer server = new TestServer();

    /**
     * Set once before all tests; the prefix test asks for the report of exactly this run.
     */
    private static String importedRun;

    @BeforeClass
    public static void importCucumberResults() throws Exception {
        TestServer.Reply reply = server.importResults("demo-functional", ADMIN, "cucumber.json", Resources.toByteArray(Resources.getResource("results/cucumber/cucumber.json")));
        assertEquals(200, reply.status);
        importedRun = new JSONObject(reply.body).getString("testRunId");
    }

    @Test
    public void reportOfTheLatestRunOfASpecificationInARange() throws Exception {
        // date=now with range=week covers the import just made; the functional report comes back
        // as a table that names the Login feature.
        TestServer.Reply reply = server.get(FUNCTIONAL + "/testspecification/demo-functional?date=now&range=week", ADMIN);
        assertEquals(200, reply.status);
        assertThat(reply.body, containsString("\"type\":\"table\""));
        assertThat(reply.body, containsString("\"name\":\"Login\""));

        // A day with no runs gets 204 rather than an empty report.
        assertEquals(204, server.get(FUNCTIONAL + "/testspecification/demo-functional?date=2000-01-01&range=day", ADMIN).status);
    }

    @Test
    public void reportOfARunDrilledDownToAPrefix() throws Exception {
        // prefix=Login narrows the report to the Login level, where the test expects one passed
        // and one failed test; the second row is named Wrong password.
        TestServer.Reply reply = server.get(FUNCTIONAL + "/testrun/" + importedRun + "?prefix=Login", ADMIN);
        assertEquals(200, reply.status);
        JSONObject report = new JSONObject(reply.body).getJSONObject("report");
        assertEquals(1, report.getInt("passed"));
        assertEquals(1, report.getInt("failed"));
        assertEquals("Wrong password", report.getJSONArray("rows").getJSONObject(1).getString("name"));
    }

    @Test
    public void reportPostedAsAConfigurationItem() throws Exception {
        // Uses whichever demo-performance run the query returns first.
        String run = SpringContextHolder.getEventRepository().query("type:importStarted AND testSpecification:\"demo-performance\"").get(0).getTestRunId().toString();
        // The report to compute is given in the body as a configuration item with an id and a
        // type.
        TestServer.Reply reply = server.send("POST", "/api/internal/reports/" + run, ADMIN, "application/json",
                "{\"id\":\"Configuration/Reports/performance\",\"type\":\"xlt.PerformanceTestsReport\"}");
        assertEquals(200, reply.status);
        // The demo performance run is expected to count 1000 requests in total.
        assertThat(reply.body, containsString("\"numberOfRequests.total\":1000"));
    }

    @Test
    public void reportsOfASpecificationAreThoseOfItsToolCategory() throws Exception {
        String reports = server.get("/api/internal/projects/demo/testspecifications/demo-performance/reports", ADMIN).body;
        assertThat(reports, containsString("\"type\":\"xlt.PerformanceTestsReport\""));
        // A performance specification is offered no functional report.
        assertThat(reports, not(containsString("xlt.FunctionalTestsReport")));
    }

    @Test
    public void aDashboardTileNamesAReportTypeThatComputes() throws Exception {
        RepositoryService repository = SpringContextHolder.getRepositoryService();
        Dashboard dashboard = Dashboard.newInstance(null);
        dashboard.setTitle("Shop");
        DashboardTile tile = new DashboardTile(null, 0, 0, 4, 4);
        tile.setTitle("Results");
        tile.setReportType("xlt.FunctionalTestsReport");
        tile.setTestSpecification(repository.<BaseTestSpecification>read("Configuration/Projects/demo/demo-functional"));
        dashboard.setDashboardTiles(Collections.singletonList(tile));
        // Created and listed as /api/internal/dashboards does, which the bootstrap license answers with 402
        DashboardRepository dashboards = SpringContextHolder.getApplicationContext().getBean(DashboardRepository.class);
        dashboards.create(dashboard);
        // The report name of a tile is the description of its report type, filled in by
        // getAllEnhancedWithReportProperties; the test reads the first dashboard and its first
        // tile.
        assertEquals("How many tests passed and failed, per level of the test hierarchy.", dashboards.getAllEnhancedWithReportProperties().get(0).getDashboardTiles().get(0).getReportName());

        JSONObject read = new JSONObject(server.get("/api/internal/dashboards/" + dashboard.getId(), ADMIN).body).getJSONArray("dashboardTiles").getJSONObject(0);
        // The report type read back over HTTP is one that the report endpoint computes for
        // demo-functional.
        assertEquals(200, server.get("/api/internal/reports/" + read.getString("reportType") + "/testspecification/demo-functional", ADMIN).status);
    }
}
