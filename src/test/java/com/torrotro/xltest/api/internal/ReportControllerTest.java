package com.torrotro.xltest.api.internal;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xltest.SpringContextHolder;
import com.torrotro.xltest.TestServer;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.domain.DashboardTile;
import com.torrotro.xltest.repository.DashboardRepository;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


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
    private static final String METADATA = "{\"source\":\"jenkins\",\"buildResult\":\"SUCCESS\",\"serverUrl\":\"http://127.0.0.1/\",\"buildNumber\":\"7\","
            + "\"jobUrl\":\"http://127.0.0.1/job/shop/\",\"jobName\":\"shop\",\"buildUrl\":\"http://127.0.0.1/job/shop/7/\",\"executedOn\":\"master\"}";

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static TestServer server;
    private static String importedRun;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer(home.getRoot());
        importedRun = new JSONObject(importCucumberResults("demo-functional")).getString("testRunId");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void reportOfTheLatestRunOfASpecificationInARange() throws Exception {
        TestServer.Reply reply = server.get(FUNCTIONAL + "/testspecification/demo-functional?date=now&range=week", ADMIN);
        assertEquals(200, reply.status);
        assertThat(reply.body, containsString("\"type\":\"table\""));
        assertThat(reply.body, containsString("\"name\":\"Login\""));

        assertEquals(204, server.get(FUNCTIONAL + "/testspecification/demo-functional?date=2000-01-01&range=day", ADMIN).status);
    }

    @Test
    public void reportOfARunDrilledDownToAPrefix() throws Exception {
        TestServer.Reply reply = server.get(FUNCTIONAL + "/testrun/" + importedRun + "?prefix=Login", ADMIN);
        assertEquals(200, reply.status);
        JSONObject report = new JSONObject(reply.body).getJSONObject("report");
        assertEquals(1, report.getInt("passed"));
        assertEquals(1, report.getInt("failed"));
        assertEquals("Wrong password", report.getJSONArray("rows").getJSONObject(1).getString("name"));
    }

    @Test
    public void reportPostedAsAConfigurationItem() throws Exception {
        String run = SpringContextHolder.getEventRepository().query("type:importStarted AND testSpecification:\"demo-performance\"").get(0).getTestRunId().toString();
        TestServer.Reply reply = server.send("POST", "/api/internal/reports/" + run, ADMIN, "application/json",
                "{\"id\":\"Configuration/Reports/performance\",\"type\":\"xlt.PerformanceTestsReport\"}");
        assertEquals(200, reply.status);
        assertThat(reply.body, containsString("\"numberOfRequests.total\":1000"));
    }

    @Test
    public void reportsOfASpecificationAreThoseOfItsToolCategory() throws Exception {
        String reports = server.get("/api/internal/projects/demo/testspecifications/demo-performance/reports", ADMIN).body;
        assertThat(reports, containsString("\"type\":\"xlt.PerformanceTestsReport\""));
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
        assertEquals("How many tests passed and failed, per level of the test hierarchy.", dashboards.getAllEnhancedWithReportProperties().get(0).getDashboardTiles().get(0).getReportName());

        JSONObject read = new JSONObject(server.get("/api/internal/dashboards/" + dashboard.getId(), ADMIN).body).getJSONArray("dashboardTiles").getJSONObject(0);
        assertEquals(200, server.get("/api/internal/reports/" + read.getString("reportType") + "/testspecification/demo-functional", ADMIN).status);
    }

    /** POSTs the Cucumber fixture, zipped, with the CI metadata that Jenkins sends. */
    private static String importCucumberResults(String testSpecification) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip); InputStream in = ReportControllerTest.class.getResourceAsStream("/results/cucumber/cucumber.json")) {
            out.putNextEntry(new ZipEntry("cucumber.json"));
            ByteStreams.copy(in, out);
        }
        String boundary = "report-test-boundary";
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/api/internal/import/" + testSpecification).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Basic " + BaseEncoding.base64().encode(ADMIN.getBytes(Charsets.UTF_8)));
        connection.setRequestProperty("Content-Type", "multipart/mixed; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Type: application/json\r\n\r\n" + METADATA + "\r\n--" + boundary + "\r\nContent-Type: application/zip\r\n\r\n").getBytes(Charsets.UTF_8));
            out.write(zip.toByteArray());
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(Charsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        return CharStreams.toString(new InputStreamReader(connection.getInputStream(), Charsets.UTF_8));
    }
}
