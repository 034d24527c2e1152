/*
 * Exercises the internal project and test specification endpoints against a TestServer loaded with
 * its demo data, mixing HTTP calls with direct repository calls. Projects are made through
 * ProjectRepository and addressed by the name that createProject returns. Specifications are sent
 * as JSON built by project and passiveSpec, and name strips the repository path from the ids
 * returned. post asserts 201 itself, so a call expected to get another status goes through
 * server.send. Event-stream endpoints are read whole through eventStream. All tests share one
 * server, so a project or specification made by one test stays there for any test that runs later.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.common.io.CharStreams;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.xltest.SpringContextHolder;
import com.torrotro.xltest.TestServer;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.domain.DashboardTile;
import com.torrotro.xltest.domain.Project;
import com.torrotro.xltest.repository.DashboardRepository;
import com.torrotro.xltest.repository.ProjectRepository;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

/**
 * Projects, their test specifications and the test specification API over HTTP, on the demo data.
 */
public class ProjectControllerTest {

    private static final String ADMIN = "admin:admin";
    private static final String JSON = "application/json";
    private static final String PROJECTS = "/api/internal/projects";
    private static final String SPECS = "/api/internal/testspecifications";

    @ClassRule
    public static final TestServer server = new TestServer();

    private static String name(String id) {
        // Keeps the text after the last slash, e.g. Configuration/Projects/demo/x gives x. A
        // string with no slash is returned whole, since lastIndexOf gives -1 and substring starts
        // at 0.
        return id.substring(id.lastIndexOf('/') + 1);
    }

    private static JSONObject post(String path, String body) throws Exception {
        TestServer.Reply reply = server.send("POST", path, ADMIN, JSON, body);
        // The reply body is used as the failure message, so a refused post shows the server's
        // reason.
        assertEquals(reply.body, 201, reply.status);
        return new JSONObject(reply.body);
    }

    /**
     * Opens the connection by hand because the stream needs an Accept of text/event-stream and
     * basic credentials. getContentType already connects. Reading to the end only returns once the
     * server closes the stream.
     */
    private static String eventStream(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) server.url(path).openConnection();
        connection.setRequestProperty("Accept", "text/event-stream");
        // Basic credentials are the Base64 of user:password taken as UTF-8 bytes.
        connection.setRequestProperty("Authorization", "Basic " + BaseEncoding.base64().encode(ADMIN.getBytes(Charsets.UTF_8)));
        assertThat(connection.getContentType(), containsString("text/event-stream"));
        try (InputStream in = connection.getInputStream()) {
            return CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
        }
    }

    /** Creates the project as POST /api/internal/projects does; returns its name. */
    private static String createProject(String title) {
        Project project = Project.newProject();
        project.setTitle(title);
        // Returns the generated name, not the title, because later URLs and ids are built from the
        // name.
        return SpringContextHolder.getApplicationContext().getBean(ProjectRepository.class).createProject(project).getName();
    }

    private static String project(String id, String title) {
        // The id in the body is the full repository id built from a project name.
        return "{\"id\":\"Configuration/Projects/" + id + "\",\"type\":\"xlt.Project\",\"title\":\"" + title + "\"}";
    }

    private static String passiveSpec(String id, String title) {
        // A null id leaves the id out, so the server assigns one on create. The tool name is given
        // in lower case, and the test expects it back as Cucumber.
        return "{" + (id == null ? "" : "\"id\":\"" + id + "\",") + "\"type\":\"xlt.PassiveTestSpecification\",\"title\":\"" + title + "\",\"testToolName\":\"cucumber\"}";
    }

    @Test
    public void projectsAreReadUpdatedAndDeletedMovingTheirSpecifications() throws Exception {
        String alpha = createProject("Alpha");
        try {
            // A second project with the same title is refused by the repository with
            // ItemAlreadyExistsException.
            createProject("Alpha");
            fail("a second project titled Alpha");
        } catch (ItemAlreadyExistsException expected) {
        }
        assertEquals("Alpha", new JSONObject(server.get(PROJECTS + "/" + alpha, ADMIN).body).getString("title"));

        // Putting back the unchanged title and then a new one both succeed. Taking the title of
        // the demo project is refused with 400.
        assertEquals(204, server.send("PUT", PROJECTS + "/" + alpha, ADMIN, JSON, project(alpha, "Alpha")).status);
        assertEquals(204, server.send("PUT", PROJECTS + "/" + alpha, ADMIN, JSON, project(alpha, "Beta")).status);
        assertEquals(400, server.send("PUT", PROJECTS + "/" + alpha, ADMIN, JSON, project(alpha, "Demo project")).status);

        // A specification in the project, so that the delete below has something to move.
        String spec = name(post(PROJECTS + "/" + alpha + "/testspecifications", passiveSpec(null, "Moving")).getString("id"));
        // newProjectName makes the delete move the project's specifications into demo, where the
        // test then finds this one under the same name.
        assertEquals(204, server.send("DELETE", PROJECTS + "/" + alpha + "?newProjectName=demo", ADMIN, null, null).status);
        assertEquals(404, server.get(PROJECTS + "/" + alpha, ADMIN).status);
        assertEquals("Moving", new JSONObject(server.get(PROJECTS + "/demo/testspecifications/" + spec, ADMIN).body).getString("title"));
    }

    @Test
    public void testSpecificationsOfAProjectAreCreatedReadUpdatedRemovedFromSetsMovedAndDeleted() throws Exception {
        String base = PROJECTS + "/demo/testspecifications";
        JSONObject created = post(base, passiveSpec(null, "Checkout"));
        assertEquals("Cucumber", created.getString("testToolName"));
        String spec = name(created.getString("id"));
        // An unknown tool name is refused with a message saying it is not supported.
        assertThat(server.send("POST", base, ADMIN, JSON, passiveSpec(null, "x").replace("cucumber", "nope")).body, containsString("is not supported"));
        // An active specification whose host id contains an asterisk is refused with 400.
        assertEquals(400, server.send("POST", base, ADMIN, JSON, "{\"type\":\"xlt.ActiveTestSpecification\",\"title\":\"Bad host\",\"testToolName\":\"cucumber\","
                + "\"host\":{\"id\":\"Infrastructure/bad*host\",\"type\":\"overthere.LocalHost\"}}").status);
        assertEquals("Checkout", new JSONObject(server.get(base + "/" + spec, ADMIN).body).getString("title"));
        // A PUT on the collection updates the specification whose id is in the body.
        assertEquals(204, server.send("PUT", base, ADMIN, JSON, passiveSpec(created.getString("id"), "Checkout 2")).status);

        // A set and a dashboard tile both refer to the specification, so the dry-run delete has
        // references to report.
        String set = name(post(base, "{\"type\":\"xlt.TestSpecificationSet\",\"title\":\"All\",\"testSpecifications\":[\"" + created.getString("id") + "\"]}").getString("id"));
        Dashboard board = Dashboard.newInstance(null);
        board.setTitle("Board");
        DashboardTile tile = new DashboardTile(null, 0, 0, 4, 4);
        tile.setTitle("Tile");
        tile.setReportType("xlt.FunctionalTestsReport");
        tile.setTestSpecification(SpringContextHolder.getRepositoryService().<BaseTestSpecification>read(created.getString("id")));
        board.setDashboardTiles(Collections.singletonList(tile));
        SpringContextHolder.getApplicationContext().getBean(DashboardRepository.class).create(board);
        // With dryRun=true nothing is deleted. The reply lists the tiles that refer to the
        // specification, grouped by dashboard title, and the sets that contain it.
        JSONObject dryRun = new JSONObject(server.send("DELETE", base + "/" + spec + "?dryRun=true", ADMIN, null, null).body);
        assertEquals("Tile", dryRun.getJSONObject("dashboardTiles").getJSONArray("Board").getJSONObject(0).getString("title"));
        assertEquals("All", dryRun.getJSONArray("testSpecificationSets").getJSONObject(0).getString("title"));

        // Deleting the set path under the specification removes the specification from that set
        // only, leaving the set with an empty list.
        assertEquals(204, server.send("DELETE", base + "/" + spec + "/" + set, ADMIN, null, null).status);
        assertEquals(0, new JSONObject(server.get(base + "/" + set, ADMIN).body).getJSONArray("testSpecifications").length());

        String other = createProject("Other");
        // A PUT whose id names another project moves the specification there and answers 200
        // rather than 204.
        assertEquals(200, server.send("PUT", base, ADMIN, JSON, passiveSpec("Configuration/Projects/" + other + "/" + spec, "Checkout 2")).status);
        assertEquals(204, server.send("DELETE", PROJECTS + "/" + other + "/testspecifications/" + spec, ADMIN, null, null).status);
        assertEquals(404, server.get(PROJECTS + "/" + other + "/testspecifications/" + spec, ADMIN).status);
        // Deleting the specification also removed the tile that showed it from the dashboard.
        assertEquals(0, new JSONObject(server.get("/api/internal/dashboards/" + board.getId(), ADMIN).body).getJSONArray("dashboardTiles").length());
    }

    @Test
    public void treeAndStatusOfTheSpecificationsOfAProject() throws Exception {
        JSONArray tree = new JSONArray(server.get(PROJECTS + "/demo/testspecifications", ADMIN).body);
        // Nodes are keyed by name so the checks don't depend on the order of the tree.
        Map<String, JSONObject> nodes = new HashMap<String, JSONObject>();
        for (int i = 0; i < tree.length(); i++) {
            nodes.put(tree.getJSONObject(i).getString("name"), tree.getJSONObject(i));
        }
        assertEquals(true, nodes.get("demo-functional").getBoolean("hasRuns"));
        assertEquals(true, nodes.get("demo-functional").getBoolean("result"));
        assertEquals("12 requests failed", nodes.get("demo-performance").getString("message"));

        // The status stream sends each specification as a data: line holding JSON.
        String status = eventStream(PROJECTS + "/demo/status");
        assertThat(status, containsString("data: {\"name\":\"demo-functional\""));
        assertThat(status, containsString("\"result\":false,\"message\":\"12 requests failed\""));
    }

    @Test
    public void testSpecificationsAcrossProjects() throws Exception {
        // The extended listing is an object keyed by specification name that embeds each
        // specification's project and test tool.
        JSONObject extended = new JSONObject(server.get(SPECS + "/extended", ADMIN).body).getJSONObject("demo-performance");
        assertEquals("Demo project", extended.getJSONObject("project").getString("title"));
        assertEquals("performance", extended.getJSONObject("testTool").getString("category"));
        assertEquals("Shop functional tests", new JSONObject(server.get(SPECS + "/demo-functional", ADMIN).body).getString("title"));
        assertThat(eventStream(SPECS + "/demo-functional/status"), containsString("\"result\":true"));
        assertThat(server.get(SPECS + "/demo-performance/reports", ADMIN).body, containsString("\"type\":\"xlt.PerformanceTestsReport\""));

        JSONArray runs = new JSONArray(server.get(SPECS + "/demo-functional/testruns", ADMIN).body);
        // The first entry of the runs listing is expected to be the run of the latest
        // importStarted event.
        String latest = SpringContextHolder.getEventRepository().fetchLatest("demo-functional", "importStarted").getTestRunId().toString();
        assertEquals(latest, runs.getString(0));
    }
}
