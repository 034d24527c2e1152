package com.torrotro.xltest.api.internal;

import com.sun.net.httpserver.HttpServer;
import com.torrotro.license.server.RefusingLicenseServer;
import com.torrotro.xltest.SystemProperties;
import com.torrotro.xltest.TestServer;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * Dashboards over HTTP, with tiles on the demo specifications. The collection is addressed as
 * ".../dashboards/": the license filter guards the path without the slash, which the bootstrap
 * license does not pass.
 */
public class DashboardControllerTest {

    private static final String ADMIN = "admin:admin";
    private static final String JSON = "application/json";
    private static final String DASHBOARDS = "/api/internal/dashboards/";
    private static final String TILE = "{\"title\":\"%s\",\"testSpecification\":\"Configuration/Projects/demo/%s\",\"reportType\":\"%s\",\"x\":0,\"y\":0,\"w\":4,\"h\":4}";

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static HttpServer licenseServer;
    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        licenseServer = RefusingLicenseServer.start(0);
        server = new TestServer(home.getRoot(), SystemProperties.LICENSE_SERVER_URL, "http://127.0.0.1:" + licenseServer.getAddress().getPort() + "/api/license");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        licenseServer.stop(0);
    }

    @Test
    public void dashboardsAreCreatedListedReadUpdatedDuplicatedAndDeleted() throws Exception {
        String tiles = String.format(TILE, "Results", "demo-functional", "xlt.FunctionalTestsReport") + ","
                + String.format(TILE, "Load", "demo-performance", "xlt.PerformanceTestsReport");
        TestServer.Reply created = server.send("POST", DASHBOARDS, ADMIN, JSON,
                "{\"type\":\"xlt.Dashboard\",\"title\":\"Shop\",\"autoReloadInterval\":1,\"dashboardTiles\":[" + tiles + "]}");
        assertEquals(201, created.status);
        String id = new JSONObject(created.body).getString("id");

        JSONObject listed = new JSONArray(server.get(DASHBOARDS, ADMIN).body).getJSONObject(0);
        assertEquals(3, listed.getInt("autoReloadInterval"));
        assertEquals("Results", listed.getJSONArray("dashboardTiles").getJSONObject(0).getString("title"));

        JSONObject dashboard = new JSONObject(server.get(DASHBOARDS + id, ADMIN).body);
        assertEquals(2, dashboard.getJSONArray("dashboardTiles").length());
        JSONObject keptTile = dashboard.getJSONArray("dashboardTiles").getJSONObject(0);
        keptTile.remove("$token");
        dashboard.remove("$token");
        dashboard.put("title", "Shop 2").put("dashboardTiles", new JSONArray().put(keptTile));
        assertEquals(204, server.send("PUT", DASHBOARDS + id, ADMIN, JSON, dashboard.toString()).status);
        JSONObject updated = new JSONObject(server.get(DASHBOARDS + id, ADMIN).body);
        assertEquals("Shop 2", updated.getString("title"));
        assertEquals(1, updated.getJSONArray("dashboardTiles").length());

        TestServer.Reply copy = server.send("POST", DASHBOARDS + "duplicate/" + id, ADMIN, JSON, "{\"type\":\"xlt.Dashboard\",\"title\":\"Copy\"}");
        assertEquals(201, copy.status);
        String copyId = new JSONObject(copy.body).getString("id");
        JSONObject copiedTile = new JSONObject(server.get(DASHBOARDS + copyId, ADMIN).body).getJSONArray("dashboardTiles").getJSONObject(0);
        assertEquals("Results", copiedTile.getString("title"));
        assertEquals(copyId, copiedTile.getString("id").substring(0, copyId.length()));

        assertEquals(204, server.send("DELETE", DASHBOARDS + id, ADMIN, null, null).status);
        assertEquals(404, server.get(DASHBOARDS + id, ADMIN).status);
        assertEquals(200, server.get(DASHBOARDS + copyId, ADMIN).status);
    }
}
