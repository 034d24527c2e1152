/*
 * Writes repository items by id path over HTTP, then reads, updates, moves and deletes them, and
 * checks the refusal of an id clash and of a missing title. In each accepted PUT the id in the
 * body matches the path. The host is written before the specification that refers to it.
 */
package com.torrotro.xltest.api.internal;

import com.torrotro.xltest.TestServer;

import org.codehaus.jettison.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

/**
 * The CI data API over HTTP.
 */
public class DataControllerTest {

    private static final String ADMIN = "admin:admin";
    private static final String DATA = "/api/internal/data";
    private static final String JSON = "application/json";
    /**
     * Its three placeholders are the item name, the title and the raw JSON value of host; the
     * caller adds the quotes, for example "\"Infrastructure/data-host\"".
     */
    private static final String SPEC = "{\"id\":\"Configuration/Projects/demo/%s\",\"type\":\"xlt.ActiveTestSpecification\",\"title\":\"%s\","
            + "\"testToolName\":\"Cucumber\",\"searchPattern\":\"**/*.json\",\"workingDirectory\":\"results\",\"host\":%s}";
    private static final String PROJECT = "{\"id\":\"Configuration/Projects/%s\",\"type\":\"xlt.Project\",\"title\":\"%s\"}";

    @ClassRule
    public static final TestServer server = new TestServer();

    @Test
    public void itemsAreWrittenReadUpdatedMovedAndDeleted() throws Exception {
        // A PUT of a new item answers 201.
        assertEquals(201, server.send("PUT", DATA + "/Infrastructure/data-host", ADMIN, JSON, "{\"id\":\"Infrastructure/data-host\",\"type\":\"overthere.LocalHost\"}").status);
        assertEquals(201, server.send("PUT", DATA + "/Configuration/Projects/demo/data-spec", ADMIN, JSON,
                String.format(SPEC, "data-spec", "Data", "\"Infrastructure/data-host\"")).status);
        assertEquals("overthere.LocalHost", new JSONObject(server.get(DATA + "/Infrastructure/data-host", ADMIN).body).getString("type"));

        TestServer.Reply updated = server.send("PUT", DATA + "/Configuration/Projects/demo/data-spec", ADMIN, JSON,
                String.format(SPEC, "data-spec", "Data 2", "\"Infrastructure/data-host\""));
        // A PUT over an existing item also answers 201, not 204.
        assertEquals(201, updated.status);
        // The move is a GET with the new id as a query parameter; the specification read after it
        // names the moved host, so references follow the move.
        assertEquals(204, server.get(DATA + "/move/Infrastructure/data-host?newId=Infrastructure/moved-host", ADMIN).status);
        JSONObject spec = new JSONObject(server.get(DATA + "/Configuration/Projects/demo/data-spec", ADMIN).body);
        assertEquals("Data 2", spec.getString("title"));
        assertEquals("Infrastructure/moved-host", spec.getString("host"));

        // Deleting a data item answers 200, where deleting a dashboard answers 204.
        assertEquals(200, server.send("DELETE", DATA + "/Configuration/Projects/demo/data-spec", ADMIN, null, null).status);
        assertEquals(404, server.get(DATA + "/Configuration/Projects/demo/data-spec", ADMIN).status);
    }

    @Test
    public void conflictsAndInvalidItemsAreRefused() throws Exception {
        // The path names "other" but the body names the existing demo project, which gives 409.
        assertEquals(409, server.send("PUT", DATA + "/Configuration/Projects/other", ADMIN, JSON, String.format(PROJECT, "demo", "Demo")).status);
        // An empty title gives 400 with the failing property named in the body, and the 404 after
        // it shows nothing was stored.
        TestServer.Reply untitled = server.send("PUT", DATA + "/Configuration/Projects/untitled", ADMIN, JSON, String.format(PROJECT, "untitled", ""));
        assertEquals(400, untitled.status);
        assertThat(untitled.body, containsString("\"propertyName\":\"title\""));
        assertEquals(404, server.get(DATA + "/Configuration/Projects/untitled", ADMIN).status);
    }
}
