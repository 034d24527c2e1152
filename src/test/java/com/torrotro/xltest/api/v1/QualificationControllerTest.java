/*
 * Reads qualifications over the HTTP API of a TestServer with demo data: the list of qualification
 * types, the qualification of the latest run of each demo specification, and that of a set made of
 * both. The set is expected to fail with the same message as its performance member.
 */
package com.torrotro.xltest.api.v1;

import com.torrotro.xltest.TestServer;

import java.util.Set;
import java.util.TreeSet;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Qualification types and the qualification of the latest run of a specification or a set, over
 * HTTP on the demo data: the functional runs passed last, the performance runs failed.
 */
public class QualificationControllerTest {

    private static final String ADMIN = "admin:admin";
    private static final String QUALIFICATIONS = "/api/v1/qualifications?testSpecification=";

    @ClassRule
    public static final TestServer server = new TestServer();

    @Test
    public void qualificationTypesAreTheSubtypesOfQualification() throws Exception {
        JSONArray types = new JSONArray(server.get("/api/internal/qualifications", ADMIN).body);
        // The TreeSet sorts the names, so the string comparison doesn't depend on the order of the
        // response.
        Set<String> names = new TreeSet<String>();
        for (int i = 0; i < types.length(); i++) {
            names.add(types.getString(i));
        }
        assertEquals("[xlt.DefaultFunctionalTestsQualifier, xlt.DefaultPerformanceTestsQualifier]", names.toString());
    }

    @Test
    public void qualificationOfTheLatestRunOfASpecificationOrASet() throws Exception {
        JSONObject passed = new JSONObject(server.get(QUALIFICATIONS + "demo-functional", ADMIN).body);
        assertEquals(true, passed.getBoolean("result"));
        JSONObject failed = new JSONObject(server.get(QUALIFICATIONS + "demo-performance", ADMIN).body);
        assertEquals(false, failed.getBoolean("result"));
        assertEquals("12 requests failed", failed.getString("message"));
        // An unknown source gives 404, and a request without a testSpecification parameter gives
        // 400.
        assertEquals(404, server.get(QUALIFICATIONS + "demo-functional&source=elsewhere", ADMIN).status);
        assertEquals(400, server.get("/api/v1/qualifications", ADMIN).status);

        TestServer.Reply set = server.send("POST", "/api/internal/projects/demo/testspecifications", ADMIN, "application/json",
                "{\"type\":\"xlt.TestSpecificationSet\",\"title\":\"Shop\",\"testSpecifications\":[\"Configuration/Projects/demo/demo-functional\","
                        + "\"Configuration/Projects/demo/demo-performance\"]}");
        // The set's name is its id with the project path removed.
        String setName = new JSONObject(set.body).getString("id").replace("Configuration/Projects/demo/", "");
        JSONObject ofSet = new JSONObject(server.get(QUALIFICATIONS + setName, ADMIN).body);
        assertEquals(false, ofSet.getBoolean("result"));
        assertEquals("12 requests failed", ofSet.getString("message"));
    }
}
