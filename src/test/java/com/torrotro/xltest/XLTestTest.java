/*
 * Drives one server, shared by every test through the class rule, with HTTP calls and with direct
 * reads of the repositories behind it. The tests share its data, so what one test writes, such as
 * a tag on an event, is there for the others. The license tests also depend on one another: each
 * checks afterwards that the license still reads BOOTSTRAP, and every licensed path then answers
 * 402.
 */
package com.torrotro.xltest;

import com.torrotro.xltest.domain.Event;

import org.codehaus.jettison.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of a started server, over HTTP: users of users.conf (the default method), the bootstrap
 * license, the license-server stand-in that refuses, the events of the demo data.
 */
public class XLTestTest {

    /**
     * Credentials are passed to get and send as user:password; passing null sends none, as the 401
     * check with null shows.
     */
    private static final String ADMIN = "admin:admin";
    /**
     * Valid license request form; one test swaps only the state, so its refusal turns on that
     * field alone.
     */
    private static final String FORM = "{\"firstname\":\"Ann\",\"lastname\":\"Lee\",\"email\":\"ann@example.com\",\"company\":\"Acme\",\"country\":\"Netherlands\",\"state\":\"Utrecht\"}";

    @ClassRule
    public static final TestServer server = new TestServer();

    @Test
    public void firstStartCreatesTheFoldersAndLoadsTheDemoData() {
        assertTrue(SpringContextHolder.getRepositoryService().exists("Configuration/Dashboards"));
        assertTrue(SpringContextHolder.getRepositoryService().exists("Configuration/Projects/demo/demo-functional"));
        // 26 is the number of events in the store after the demo data has loaded into the fresh
        // home.
        assertEquals(26, SpringContextHolder.getEventRepository().countAll());
    }

    @Test
    public void infoTellsNameAndVersion() throws Exception {
        // The info object holds the version as a JSON field, while the version sub-path returns
        // the bare string as the whole body.
        assertThat(server.get("/api/v1/info", ADMIN).body, containsString("\"version\":\"1.4.0\""));
        assertEquals("1.4.0", server.get("/api/v1/info/version", ADMIN).body);
    }

    @Test
    public void helpContent() throws Exception {
        TestServer.Reply reply = server.get("/api/internal/help", ADMIN);
        assertEquals(200, reply.status);
        assertThat(reply.body, containsString("\"testSpecifications\""));
    }

    @Test
    public void metadataListsTheTypesOfASuperTypeAndDescribesOne() throws Exception {
        // The superType filter must list subtypes such as the passive specification and leave out
        // unrelated types such as the project.
        String list = server.get("/api/internal/metadata/type?superType=xlt.BaseTestSpecification", ADMIN).body;
        assertThat(list, containsString("\"type\":\"xlt.PassiveTestSpecification\""));
        assertThat(list, not(containsString("\"type\":\"xlt.Project\"")));
        String project = server.get("/api/internal/metadata/type/xlt.Project", ADMIN).body;
        assertThat(project, containsString("\"name\":\"title\""));
    }

    @Test
    public void anEventIsReadAsJsonAndTagged() throws Exception {
        // Takes a failed functional result of the demo data through the repository's query syntax;
        // get(0) needs at least one such event to exist.
        Event stored = SpringContextHolder.getEventRepository().query("type:functionalResult AND result:FAILED").get(0);
        String path = "/api/internal/events/" + stored.getId();
        // Tagging answers 204 with no body; the read below finds the tag at index 0 of the tags
        // array.
        assertEquals(204, server.send("POST", path + "/tags", ADMIN, "application/json", "{\"tags\":[\"flaky\"]}").status);

        TestServer.Reply read = server.get(path, ADMIN);
        assertEquals(200, read.status);
        JSONObject event = new JSONObject(read.body);
        assertEquals("FAILED", event.getString("result"));
        assertEquals(stored.getDuration(), event.getInt("duration"));
        assertEquals("flaky", event.getJSONArray("tags").getString(0));
        // The event's id comes back in the JSON field _id, and its duration matches the stored one
        // as an int.
        assertEquals(stored.getId(), event.getString("_id"));
    }

    @Test
    public void licenseStatusIsBootstrapAndReloads() throws Exception {
        // The license paths answer with no credentials at all.
        assertThat(server.get("/api/internal/license", null).body, containsString("\"license\":\"BOOTSTRAP\""));
        assertEquals(200, server.get("/api/internal/license/reload", null).status);
    }

    @Test
    public void licenseRequestIsRefusedByTheLicenseServer() throws Exception {
        // A refused license request comes back as 503, and the body carries both the message key
        // and the HTTP 403 of the refusal; the check after it shows the license is left unchanged.
        TestServer.Reply reply = server.send("POST", "/api/internal/license", null, "application/json", FORM);
        assertEquals(503, reply.status);
        assertThat(reply.body, containsString("license.installation.failed"));
        assertThat(reply.body, containsString("HTTP 403"));
        assertThat(server.get("/api/internal/license", null).body, containsString("\"license\":\"BOOTSTRAP\""));
    }

    @Test
    public void licenseRequestWithAnUnknownStateIsRejected() throws Exception {
        String form = FORM.replace("Utrecht", "Texas");
        // Only the state differs from the form that reaches the license server, and this one is
        // stopped earlier with 400.
        assertEquals(400, server.send("POST", "/api/internal/license", null, "application/json", form).status);
    }

    @Test
    public void registrationPageRefusesAKeyThatIsNoLicense() throws Exception {
        // The registration page is served without credentials.
        TestServer.Reply page = server.get("/productregistration", null);
        assertEquals(200, page.status);
        assertThat(page.body, containsString("XL TestView product registration"));

        // Posting a key that is not a license is still answered with a 302 redirect; the license
        // read after it shows that nothing was installed.
        TestServer.Reply posted = server.send("POST", "/productregistration", null, "application/x-www-form-urlencoded", "license=not-a-license");
        assertEquals(302, posted.status);
        assertThat(server.get("/api/internal/license", null).body, containsString("\"license\":\"BOOTSTRAP\""));
    }

    @Test
    public void httpBasicWithTheUsersOfUsersConf() throws Exception {
        // No credentials and a wrong password both give 401; only the pair from users.conf gives
        // 200.
        assertEquals(401, server.get("/api/v1/info", null).status);
        assertEquals(401, server.get("/api/v1/info", "admin:wrong").status);
        assertEquals(200, server.get("/api/v1/info", ADMIN).status);
    }

    @Test
    public void licensedPathsAnswer402WithTheBootstrapLicense() throws Exception {
        // Under the BOOTSTRAP license, reads and creates on these paths all give 402, even with
        // valid credentials.
        assertEquals(402, server.get("/api/internal/projects", ADMIN).status);
        assertEquals(402, server.get("/api/internal/testspecifications", ADMIN).status);
        assertEquals(402, server.get("/api/internal/dashboards", ADMIN).status);
        assertEquals(402, server.get("/api/internal/data?type=overthere.LocalHost", ADMIN).status);
        assertEquals(402, server.send("POST", "/api/internal/projects", ADMIN, "application/json", "{\"type\":\"xlt.Project\",\"title\":\"Blocked\"}").status);
        assertEquals(402, server.send("POST", "/api/internal/dashboards", ADMIN, "application/json", "{\"type\":\"xlt.Dashboard\",\"title\":\"Blocked\"}").status);
        assertEquals(402, server.send("POST", "/api/internal/data", ADMIN, "application/json",
                "{\"id\":\"Configuration/Projects/blocked\",\"type\":\"xlt.Project\",\"title\":\"Blocked\"}").status);
        // The 404 shows that the blocked POST to the data path stored nothing.
        assertEquals(404, server.get("/api/internal/data/Configuration/Projects/blocked", ADMIN).status);
    }
}
