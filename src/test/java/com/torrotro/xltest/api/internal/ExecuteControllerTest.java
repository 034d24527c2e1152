/*
 * Once per class, copies result files into the server home, creates a local host and a set of
 * executable specifications whose commands copy those files into their own working directories,
 * then starts runs over HTTP and polls their status. Specifications using WAIT_AND_COPY block
 * until a test creates "go" in their directory, so a test can see a run while it is still running,
 * start a second run or cancel it. Each test uses its own specification and run numbers, so their
 * result files do not clash in the shared server home.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xltest.SpringContextHolder;
import com.torrotro.xltest.TestServer;
import com.torrotro.xltest.api.internal.testtypes.BrowserTestSpecification;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.ExecutableTestSpecification;
import com.torrotro.xltest.domain.PassiveTestSpecification;
import com.torrotro.xltest.domain.TestSpecificationSet;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;


import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * Runs of test specifications through the running server: a command on this machine writes a
 * result file, which is then imported and qualified; and the state of runs under
 * /api/internal/test.
 */
public class ExecuteControllerTest {

    private static final String ADMIN = "admin:admin";
    private static final String JSON = "application/json";
    /** Waits, at most 30 seconds, for the file "go" in the working directory, then writes a result. */
    private static final String WAIT_AND_COPY = "sh -c \"i=0; while [ ! -f go ] && [ $i -lt 300 ]; do sleep 0.1; i=$((i+1)); done; cp ../cucumber.json result-{{run}}.json\"";

    @ClassRule
    public static final TestServer server = new TestServer();

    @BeforeClass
    public static void createSpecifications() throws Exception {
        // The result files sit in the home root, and each working directory is a subfolder of it,
        // so the commands reach them through ../.
        Files.write(Resources.toByteArray(Resources.getResource("results/cucumber/cucumber.json")), new File(server.home(), "cucumber.json"));
        Files.write(Resources.toByteArray(Resources.getResource("results/jmeter/results.jtl")), new File(server.home(), "results.jtl"));
        // The host is created first and on its own, before the specifications that refer to it.
        Host local = (Host) Type.valueOf("overthere.LocalHost").getDescriptor().newInstance("Infrastructure/local");
        RepositoryService repository = SpringContextHolder.getRepositoryService();
        repository.create(local);
        // {{run}} is filled from the run parameter that execute sends, so run 1 writes
        // result-1.json.
        ExecutableTestSpecification smoke = executable("smoke", "Cucumber", "cp ../cucumber.json result-{{run}}.json", local);
        ExecutableTestSpecification load = executable("load", "JMeter", "cp ../results.jtl result-{{run}}.jtl", local);
        TestSpecificationSet set = TestSpecificationSet.newInstance("Configuration/Projects/demo/nightly");
        set.setTitle("nightly");
        set.setTestSpecifications(Arrays.<BaseTestSpecification>asList(smoke, load));
        PassiveTestSpecification passive = PassiveTestSpecification.newTestSpecification("Configuration/Projects/demo/passive");
        passive.setTitle("passive");
        passive.setTestToolName("Cucumber");
        // The set and its members are created in one call; every id is under the demo project.
        repository.create(executable("login", "Cucumber", WAIT_AND_COPY, local), executable("checkout", "Cucumber", WAIT_AND_COPY, local),
                executable("cancelled", "Cucumber", WAIT_AND_COPY, local), smoke, load, set, passive,
                executable(BrowserTestSpecification.class, "browser", "Cucumber", "true", local));
    }

    @Test
    public void runsTheCommandOnThisMachineAndImportsAndQualifiesItsResults() throws Exception {
        // Run 1 of login: the command blocks until release, so the status read just after the POST
        // is still running.
        TestServer.Reply reply = execute("login", "1", "");
        assertEquals(200, reply.status);
        String runId = new JSONObject(reply.body).getString("taskId");
        assertEquals("running", status("login").getString("status"));

        release("login");
        assertEquals("failed", waitForEnd("login").getString("status"));
        // The copied cucumber.json has one failing test out of two, which gives both the failed
        // status and this message.
        assertEquals("1 of 2 tests failed", status("login").getString("message"));
        assertTrue(new File(server.home(), "login/result-1.json").exists());
        // The taskId of the run reads afterwards as not running, with a false qualification.
        assertEquals("{\"qualification\":false,\"running\":false}", server.get("/api/internal/test/" + runId, ADMIN).body);
    }

    @Test
    public void refusesASecondRunWhileOneRunsUnlessForced() throws Exception {
        // While run 2 blocks, run 3 is refused with 409, and force=true starts run 4 instead.
        assertEquals(200, execute("checkout", "2", "").status);
        TestServer.Reply second = execute("checkout", "3", "");
        assertEquals(409, second.status);
        assertThat(second.body, containsString("already running"));

        assertEquals(200, execute("checkout", "4", "?force=true").status);
        // The first run's process is ended asynchronously; release only once it is gone.
        Thread.sleep(1000);
        release("checkout");
        waitForEnd("checkout");
        // No result-2 file means the first run's process ended before the release; the file of run
        // 4 comes from the forced run.
        assertFalse(new File(server.home(), "checkout/result-2.json").exists());
        assertTrue(new File(server.home(), "checkout/result-4.json").exists());
    }

    @Test
    public void cancelEndsTheRun() throws Exception {
        assertEquals(200, execute("cancelled", "5", "").status);
        assertEquals(204, server.send("DELETE", "/api/internal/execute/cancelled", ADMIN, null, null).status);
        // After cancel, the status path answers with an empty body.
        assertEquals("", server.get("/api/internal/execute/status/cancelled", ADMIN).body);
        // The first sleep lets the cancel take effect before go is created; the second gives a
        // surviving process time to copy, so a missing result-5 file shows that the run was ended.
        Thread.sleep(1000);
        release("cancelled");
        Thread.sleep(1000);
        assertFalse(new File(server.home(), "cancelled/result-5.json").exists());
    }

    @Test
    public void refusesASpecificationThatCannotRunOrLacksParameters() throws Exception {
        // A passive specification gets 400, and a browser specification without a browser
        // parameter gets 422 with that parameter listed as null; neither starts a run, so both can
        // use run 6.
        TestServer.Reply passive = execute("passive", "6", "");
        assertEquals(400, passive.status);
        assertThat(passive.body, containsString("not executable"));

        TestServer.Reply noBrowser = execute("browser", "6", "");
        assertEquals(422, noBrowser.status);
        assertThat(noBrowser.body, containsString("\"parameters\":{\"browser\":[null]}"));
    }

    @Test
    public void aSetRunsItsMembers() throws Exception {
        // The set ends failed, and its message names smoke, the failing member; load is polled
        // apart and ends finished.
        assertEquals(200, execute("nightly", "7", "").status);
        JSONObject set = waitForEnd("nightly");
        assertEquals("failed", set.getString("status"));
        assertEquals("smoke failed", set.getString("message"));
        assertEquals("finished", waitForEnd("load").getString("status"));
        assertTrue(new File(server.home(), "smoke/result-7.json").exists());
        assertTrue(new File(server.home(), "load/result-7.jtl").exists());
    }

    @Test
    public void receivesTheEventsOfARunAndTellsItsState() throws Exception {
        // Events are posted straight for a random run id, with no command: after executionStarted
        // the run reads as running, and after qualificationComputed and executionFinished it reads
        // as qualified and not running.
        UUID run = UUID.randomUUID();
        assertEquals(200, server.send("POST", "/api/internal/test/login/" + run, ADMIN, JSON, "{\"type\":\"executionStarted\"}").status);
        assertEquals("{\"running\":true}", server.get("/api/internal/test/" + run, ADMIN).body);

        server.send("POST", "/api/internal/test/login/" + run, ADMIN, JSON, "{\"type\":\"qualificationComputed\",\"qualification\":true}");
        server.send("POST", "/api/internal/test/login/" + run, ADMIN, JSON, "{\"type\":\"executionFinished\"}");
        assertEquals("{\"qualification\":true,\"running\":false}", server.get("/api/internal/test/" + run, ADMIN).body);
    }

    private static ExecutableTestSpecification executable(String name, String testTool, String commandLine, Host host) {
        // Uses the plain executable type; the other overload lets a subtype such as
        // BrowserTestSpecification be made.
        return executable(ExecutableTestSpecification.class, name, testTool, commandLine, host);
    }

    private static ExecutableTestSpecification executable(Class<? extends ExecutableTestSpecification> type, String name, String testTool, String commandLine, Host host) {
        // Creates the item through the descriptor of the given type, so a subtype gets its own
        // type, with its id under the demo project.
        ExecutableTestSpecification specification = (ExecutableTestSpecification) Type.valueOf(type).getDescriptor().newInstance("Configuration/Projects/demo/" + name);
        specification.setTitle(name);
        specification.setTestToolName(testTool);
        // result-* matches the result-{{run}} files that the commands write.
        specification.setSearchPattern("result-*");
        specification.setWorkingDirectory(new File(server.home(), name).getPath());
        // The working directory must exist before a command runs in it; the result of mkdir is
        // ignored, so an existing folder is fine.
        new File(server.home(), name).mkdir();
        specification.setCommandLine(commandLine);
        specification.setHost(host);
        return specification;
    }

    private static TestServer.Reply execute(String specification, String run, String query) throws Exception {
        // query is added to the path, for example "?force=true", and the body sets only the run
        // parameter.
        return server.send("POST", "/api/internal/execute/" + specification + query, ADMIN, JSON, "{\"parameters\":{\"run\":\"" + run + "\"}}");
    }

    private static JSONObject status(String specification) throws Exception {
        return new JSONObject(server.get("/api/internal/execute/status/" + specification, ADMIN).body);
    }

    private static void release(String specification) throws Exception {
        // Creating go ends the wait loop of WAIT_AND_COPY; createNewFile returns false instead of
        // failing if the file is already there.
        new File(server.home(), specification + "/go").createNewFile();
    }

    private static JSONObject waitForEnd(String specification) throws Exception {
        // Polls every 100 ms, at most 600 times, about 60 seconds, then returns the latest status
        // even if it still reads running.
        for (int i = 0; i < 600 && "running".equals(status(specification).getString("status")); i++) {
            Thread.sleep(100);
        }
        return status(specification);
    }
}
