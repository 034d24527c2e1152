/*
 * Before the tests, fills a workspace folder in the server home with Cucumber and Gatling result
 * files and starts JenkinsStandIn on it. It then stores a JenkinsHost pointing at that server's
 * port, and two specifications whose commands copy the files into folders of the workspace. Each
 * test starts a run over HTTP, polls its status until it leaves running, and checks the result of
 * the qualified import. The class rule stops the server, and stopJenkins stops JenkinsStandIn.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.jenkins.server.JenkinsStandIn;
import com.torrotro.xltest.SpringContextHolder;
import com.torrotro.xltest.TestServer;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.ExecutableTestSpecification;

import java.io.File;

import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;


import static org.junit.Assert.assertEquals;

/**
 * Test specifications on a Jenkins host run through the running server against the Jenkins
 * stand-in: the job's build writes the results in its workspace, which are then imported and
 * qualified.
 */
public class ExecuteOnJenkinsTest {

    private static final String ADMIN = "admin:admin";
    /**
     * Classpath folder of a recorded Gatling report; only its simulation.log and
     * js/global_stats.json are copied.
     */
    private static final String GATLING_REPORT = "results/gatling/basicsimulation-1430145785398/";

    @ClassRule
    public static final TestServer server = new TestServer();

    private static JenkinsStandIn jenkins;

    @BeforeClass
    public static void startJenkins() throws Exception {
        File workspace = new File(server.home(), "workspace");
        // mkdirs creates the workspace and basicsimulation/js in one call, which the copies below
        // need.
        new File(workspace, "basicsimulation/js").mkdirs();
        copy("results/cucumber/cucumber.json", new File(workspace, "cucumber.json"));
        copy(GATLING_REPORT + "simulation.log", new File(workspace, "basicsimulation/simulation.log"));
        copy(GATLING_REPORT + "js/global_stats.json", new File(workspace, "basicsimulation/js/global_stats.json"));
        // The port is read back with getPort for the host address below, so the address follows
        // whatever port the server listens on.
        jenkins = new JenkinsStandIn(0, workspace, 0);

        Host host = (Host) Type.valueOf("overthere.JenkinsHost").getDescriptor().newInstance("Infrastructure/jenkins");
        host.setProperty("address", "http://127.0.0.1:" + jenkins.getPort() + "/");
        host.setProperty("jobName", "tests");
        // The host and both specifications are created in one call, the host first.
        SpringContextHolder.getRepositoryService().create(host,
                onJenkins("onjenkins", "Cucumber", "result-*", "reports", "sh -c \"mkdir -p reports && cp cucumber.json reports/result-{{run}}.json\"", host),
                onJenkins("gatlingonjenkins", "Gatling", "**", "gatling", "sh -c \"mkdir -p gatling && cp -r basicsimulation gatling/\"", host));
    }

    @AfterClass
    public static void stopJenkins() {
        jenkins.stop();
    }

    @Test
    public void runsTheJobOnJenkinsAndImportsAndQualifiesTheResultsOfItsWorkspace() throws Exception {
        JSONObject status = run("onjenkins");
        assertEquals("failed", status.getString("status"));
        assertEquals("1 of 2 tests failed", status.getString("message"));
        // The job ended with exit code 0 although a test failed, so the failed status comes from
        // the imported results, not from the exit code.
        assertEquals(0, SpringContextHolder.getEventRepository().fetchLatest("onjenkins", Event.EXECUTION_FINISHED).<Number>get("exitCode").intValue());
    }

    /**
     * Gatling's report folder is copied from the downloaded workspace onto this machine before it is
     * read.
     */
    @Test
    public void importsAGatlingReportFolderOfTheWorkspace() throws Exception {
        JSONObject status = run("gatlingonjenkins");
        assertEquals("failed", status.getString("status"));
        // The copied simulation.log holds one failed request.
        assertEquals("1 requests failed", status.getString("message"));
    }

    private static void copy(String resource, File file) throws Exception {
        Files.write(Resources.toByteArray(Resources.getResource(resource)), file);
    }

    private static ExecutableTestSpecification onJenkins(String name, String testTool, String searchPattern, String workingDirectory, String commandLine, Host host) {
        // The working directory is a relative folder, "reports" or "gatling", which the command
        // itself creates with mkdir -p.
        ExecutableTestSpecification specification = ExecutableTestSpecification.newInstance("Configuration/Projects/demo/" + name);
        specification.setTitle(name);
        specification.setTestToolName(testTool);
        specification.setSearchPattern(searchPattern);
        specification.setWorkingDirectory(workingDirectory);
        specification.setCommandLine(commandLine);
        specification.setHost(host);
        return specification;
    }

    /**
     * Executes the specification and waits, at most 30 seconds, for the end of its run.
     */
    private static JSONObject run(String specification) throws Exception {
        TestServer.Reply reply = server.send("POST", "/api/internal/execute/" + specification, ADMIN, "application/json", "{\"parameters\":{\"run\":\"1\"}}");
        assertEquals(200, reply.status);
        JSONObject status = status(specification);
        // Polls every 100 ms, at most 300 times, and returns the last status even if it still
        // reads running.
        for (int i = 0; i < 300 && "running".equals(status.getString("status")); i++) {
            Thread.sleep(100);
            status = status(specification);
        }
        return status;
    }

    private static JSONObject status(String specification) throws Exception {
        return new JSONObject(server.get("/api/internal/execute/status/" + specification, ADMIN).body);
    }
}
