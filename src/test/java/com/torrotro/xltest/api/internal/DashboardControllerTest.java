/*
 * Creates a dashboard with two tiles directly through the repository bean, then reads, updates,
 * duplicates and deletes it over HTTP, checking the JSON at each step. The tiles refer to demo
 * specifications, so the server must have loaded the demo data. The steps run in order within one
 * test, because each step works on the result of the one before.
 */
package com.torrotro.xltest.api.internal;

import com.torrotro.xltest.SpringContextHolder;
import com.torrotro.xltest.TestServer;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.domain.DashboardTile;
import com.torrotro.xltest.repository.DashboardRepository;

import java.util.Arrays;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Dashboards over HTTP, with tiles on the demo specifications.
 */
public class DashboardControllerTest {

    private static final String ADMIN = "admin:admin";
    private static final String JSON = "application/json";
    private static final String DASHBOARDS = "/api/internal/dashboards";

    @ClassRule
    public static final TestServer server = new TestServer();

    /**
     * The specification is read from the demo project, so the name passed in must be an existing
     * item such as demo-functional.
     */
    private static DashboardTile tile(String title, String specification, String reportType) {
        DashboardTile tile = new DashboardTile(null, 0, 0, 4, 4);
        tile.setTitle(title);
        tile.setReportType(reportType);
        tile.setTestSpecification(SpringContextHolder.getRepositoryService().<BaseTestSpecification>read("Configuration/Projects/demo/" + specification));
        return tile;
    }

    @Test
    public void dashboardsAreReadUpdatedDuplicatedAndDeleted() throws Exception {
        Dashboard shop = Dashboard.newInstance(null);
        shop.setTitle("Shop");
        shop.setAutoReloadInterval(1);
        shop.setDashboardTiles(Arrays.asList(tile("Results", "demo-functional", "xlt.FunctionalTestsReport"), tile("Load", "demo-performance", "xlt.PerformanceTestsReport")));
        // The dashboard was made with a null id; the id read on the next line is the one it has
        // after create.
        SpringContextHolder.getApplicationContext().getBean(DashboardRepository.class).create(shop);
        String id = shop.getId();

        JSONObject dashboard = new JSONObject(server.get(DASHBOARDS + "/" + id, ADMIN).body);
        // The interval is stored as 1 but served as 3, so the value read back is not always the
        // value set.
        assertEquals(3, dashboard.getInt("autoReloadInterval"));
        assertEquals(2, dashboard.getJSONArray("dashboardTiles").length());
        JSONObject keptTile = dashboard.getJSONArray("dashboardTiles").getJSONObject(0);
        // The read JSON is sent back as the PUT body without its $token fields and with only the
        // first tile, so a successful update must drop the second tile, as the length of 1 below
        // shows.
        keptTile.remove("$token");
        dashboard.remove("$token");
        dashboard.put("title", "Shop 2").put("dashboardTiles", new JSONArray().put(keptTile));
        assertEquals(204, server.send("PUT", DASHBOARDS + "/" + id, ADMIN, JSON, dashboard.toString()).status);
        JSONObject updated = new JSONObject(server.get(DASHBOARDS + "/" + id, ADMIN).body);
        assertEquals("Shop 2", updated.getString("title"));
        assertEquals(1, updated.getJSONArray("dashboardTiles").length());

        // Duplicating posts only a type and a new title; the answer is 201 with the copy's id in
        // the body.
        TestServer.Reply copy = server.send("POST", DASHBOARDS + "/duplicate/" + id, ADMIN, JSON, "{\"type\":\"xlt.Dashboard\",\"title\":\"Copy\"}");
        assertEquals(201, copy.status);
        String copyId = new JSONObject(copy.body).getString("id");
        JSONObject copiedTile = new JSONObject(server.get(DASHBOARDS + "/" + copyId, ADMIN).body).getJSONArray("dashboardTiles").getJSONObject(0);
        assertEquals(keptTile.getString("title"), copiedTile.getString("title"));
        // The copied tile's id begins with the copy's id, so the copy has its own tiles and does
        // not share the original's.
        assertEquals(copyId, copiedTile.getString("id").substring(0, copyId.length()));

        // After deleting the original, the copy still reads with 200.
        assertEquals(204, server.send("DELETE", DASHBOARDS + "/" + id, ADMIN, null, null).status);
        assertEquals(404, server.get(DASHBOARDS + "/" + id, ADMIN).status);
        assertEquals(200, server.get(DASHBOARDS + "/" + copyId, ADMIN).status);
    }
}
