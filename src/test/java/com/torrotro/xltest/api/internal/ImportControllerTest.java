/*
 * Checks through one running TestServer how test results reach the server and get qualified: files
 * pushed per test tool, files pulled from the working directory of an active specification, and
 * the qualification computed for each imported run. createSpecifications stores all specifications
 * before any test runs, and tests then address them by the last segment of their id. Each test
 * imports into specifications that no other test uses, so the event counts and latest runs it
 * checks are not changed by another test. Pushes go through push, which forwards alternating file
 * names and contents. Qualifications are read back with assertQualification through the v1
 * qualifications endpoint.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.overthere.LocalHost;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xltest.SpringContextHolder;
import com.torrotro.xltest.TestServer;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.PassiveTestSpecification;

import java.io.File;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;


import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

/**
 * The import jobs through the running server: results pushed by a CI server, results pulled from
 * the working directory of an active specification, and the qualification of the imported runs.
 */
public class ImportControllerTest {

    private static final String ADMIN = "admin:admin";
    /**
     * Resource folder of one Gatling report; pushGatlingReport sends its simulation.log and
     * js/global_stats.json under a basicsimulation/ folder.
     */
    private static final String GATLING_REPORT = "results/gatling/basicsimulation-1430145785398/";

    /**
     * One server for the whole class, shared by every test; its home folder holds the workspace
     * that the pulled specification reads.
     */
    @ClassRule
    public static final TestServer server = new TestServer();

    private static File workspace;

    @BeforeClass
    public static void createSpecifications() throws Exception {
        // The working directory lies under the server home, so the local host of the active
        // specification sees the files the tests write there. The result of mkdir is ignored, so
        // an existing folder is reused.
        workspace = new File(server.home(), "workspace");
        workspace.mkdir();
        ActiveTestSpecification pulled = ActiveTestSpecification.newInstance("Configuration/Projects/demo/pulled");
        pulled.setTitle("Pulled");
        pulled.setTestToolName("Cucumber");
        pulled.setWorkingDirectory(workspace.getPath());
        pulled.setSearchPattern("*.json");
        // The host is built from the LocalHost type descriptor with the id
        // Infrastructure/localhost. It is stored in the same create call below, listed ahead of
        // the specification that points to it.
        pulled.setHost((Host) Type.valueOf(LocalHost.class).getDescriptor().newInstance("Infrastructure/localhost"));
        RepositoryService repository = SpringContextHolder.getRepositoryService();
        // Six items are created in one call: the host, five passive specifications and the active
        // one. refused and broken exist only for the refusal and error tests.
        repository.create(pulled.getHost(), passive("cucumber", "Cucumber"), passive("jmeter", "JMeter"), passive("gatling", "Gatling"), passive("refused", "Gatling"), passive("broken", "Cucumber"), pulled);
    }

    @Test
    public void importsThePushedResultsOfEachToolAsAQualifiedRun() throws Exception {
        // push takes alternating file names and contents, here a single cucumber.json. The reply
        // carries the id of the new run.
        TestServer.Reply cucumber = push("cucumber", "cucumber.json", resource("results/cucumber/cucumber.json"));
        assertEquals(200, cucumber.status);
        assertThat(cucumber.body, containsString("testRunId"));
        // The bundled Cucumber results hold two tests, one of them failed, so the qualification
        // fails and its message gives that count.
        assertQualification("cucumber", false, "1 of 2 tests failed");

        assertEquals(200, push("jmeter", "results.jtl", resource("results/jmeter/results.jtl")).status);
        assertQualification("jmeter", true, "");

        // Gatling results are pushed as a report folder of two files rather than a single file.
        assertEquals(200, pushGatlingReport("gatling", resource(GATLING_REPORT + "simulation.log")).status);
        assertQualification("gatling", false, "1 requests failed");
    }

    @Test
    public void refusesAPushNoNewerThanTheLatestImport() throws Exception {
        byte[] simulationLog = resource(GATLING_REPORT + "simulation.log");
        // The first import of this report is accepted.
        assertEquals(200, pushGatlingReport("refused", simulationLog).status);
        // Pushing the identical log again gets 304 and is not imported.
        assertEquals(304, pushGatlingReport("refused", simulationLog).status);
        // Replaces that number in the log with a smaller one, giving the report the test treats as
        // earlier than the one already imported; it must also get 304.
        byte[] earlierSimulation = new String(simulationLog, Charsets.UTF_8).replace("1430145785398", "1430000000000").getBytes(Charsets.UTF_8);
        assertEquals(304, pushGatlingReport("refused", earlierSimulation).status);
        // Only the first push started an import, so the two refused pushes left no importStarted
        // event.
        assertEquals(1, SpringContextHolder.getEventRepository().query("type:importStarted AND testSpecification:\"refused\"").size());
    }

    @Test
    public void reportsAnEmptyOrBrokenFile() throws Exception {
        // An empty file, a broken Cucumber file and a file that holds no known results each get
        // 400, each with its own message.
        TestServer.Reply empty = push("broken", "cucumber.json", new byte[0]);
        assertEquals(400, empty.status);
        assertThat(empty.body, containsString("Could not process file"));

        // The JSON stops inside the elements array, so the file is not empty but cannot be parsed
        // as Cucumber results.
        TestServer.Reply broken = push("broken", "cucumber.json", "[{\"id\": \"login\", \"elements\": [".getBytes(Charsets.UTF_8));
        assertEquals(400, broken.status);
        assertThat(broken.body, containsString("Could not read the Cucumber results"));

        // A .txt file is not recognised as results of any tool.
        TestServer.Reply none = push("broken", "readme.txt", "no results".getBytes(Charsets.UTF_8));
        assertEquals(400, none.status);
        assertThat(none.body, containsString("No test results found"));
    }

    @Test
    public void importsTheResultsInTheWorkingDirectoryOfAnActiveSpecification() throws Exception {
        Files.write(resource("results/cucumber/cucumber.json"), new File(workspace, "monday.json"));
        // monday.json gets an old modification time, given in epoch milliseconds, while
        // tuesday.json keeps the current one, so the two copies of the same results differ in
        // time.
        new File(workspace, "monday.json").setLastModified(1400000000000L);
        Files.write(resource("results/cucumber/cucumber.json"), new File(workspace, "tuesday.json"));

        // The pull runs as a background task: the reply only holds its taskId, so the loop below
        // waits for the task to finish.
        TestServer.Reply reply = server.get("/api/internal/import/pulled", ADMIN);
        assertEquals(200, reply.status);
        assertThat(reply.body, containsString("taskId"));
        // Polls every 100 ms for up to 600 rounds, about a minute, until both files have a
        // qualificationComputed event. If time runs out, the assertion after the loop fails with
        // the count reached.
        for (int i = 0; i < 600 && qualifiedRuns("pulled") < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, qualifiedRuns("pulled"));
        // Both files hold the same results, so the latest qualification matches that of a single
        // pushed cucumber.json.
        assertQualification("pulled", false, "1 of 2 tests failed");
    }

    private static int qualifiedRuns(String testSpecification) {
        // The specification name is quoted inside the query string, so a name that contains a
        // space still matches as one term.
        return SpringContextHolder.getEventRepository().query("type:qualificationComputed AND testSpecification:\"" + testSpecification + "\"").size();
    }

    /**
     * Reads the qualification of the latest run of a specification and compares its result flag
     * and message. A passing run is expected to have an empty message.
     */
    private static void assertQualification(String testSpecification, boolean result, String message) throws Exception {
        TestServer.Reply reply = server.get("/api/v1/qualifications?testSpecification=" + testSpecification, ADMIN);
        assertEquals(200, reply.status);
        JSONObject qualification = new JSONObject(reply.body);
        assertEquals(result, qualification.getBoolean("result"));
        assertEquals(message, qualification.getString("message"));
    }

    private static PassiveTestSpecification passive(String name, String testTool) {
        PassiveTestSpecification specification = PassiveTestSpecification.newTestSpecification("Configuration/Projects/demo/" + name);
        specification.setTitle(name);
        specification.setTestToolName(testTool);
        return specification;
    }

    /**
     * namesAndContents alternates a file name with its bytes, which lets one push carry several
     * files.
     */
    private static TestServer.Reply push(String testSpecification, Object... namesAndContents) throws Exception {
        return server.importResults(testSpecification, ADMIN, namesAndContents);
    }

    private static byte[] resource(String name) throws Exception {
        // Resources.getResource throws IllegalArgumentException when the resource is not on the
        // classpath, so a missing fixture fails the test at once.
        return Resources.toByteArray(Resources.getResource(name));
    }

    private static TestServer.Reply pushGatlingReport(String testSpecification, byte[] simulationLog) throws Exception {
        return push(testSpecification, "basicsimulation/simulation.log", simulationLog, "basicsimulation/js/global_stats.json", resource(GATLING_REPORT + "js/global_stats.json"));
    }
}
