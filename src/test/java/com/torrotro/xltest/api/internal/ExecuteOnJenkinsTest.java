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
 * A test specification on a Jenkins host run through the running server against the Jenkins
 * stand-in: the job's build writes the results in its workspace, which are then imported and
 * qualified.
 */
public class ExecuteOnJenkinsTest {

    private static final String ADMIN = "admin:admin";

    @ClassRule
    public static final TestServer server = new TestServer();

    private static JenkinsStandIn jenkins;

    @BeforeClass
    public static void startJenkins() throws Exception {
        File workspace = new File(server.home(), "workspace");
        workspace.mkdir();
        Files.write(Resources.toByteArray(Resources.getResource("results/cucumber/cucumber.json")), new File(workspace, "cucumber.json"));
        jenkins = new JenkinsStandIn(0, workspace, 0);

        Host host = (Host) Type.valueOf("overthere.JenkinsHost").getDescriptor().newInstance("Infrastructure/jenkins");
        host.setProperty("address", "http://127.0.0.1:" + jenkins.getPort() + "/");
        host.setProperty("jobName", "tests");
        ExecutableTestSpecification specification = ExecutableTestSpecification.newInstance("Configuration/Projects/demo/onjenkins");
        specification.setTitle("On Jenkins");
        specification.setTestToolName("Cucumber");
        specification.setSearchPattern("result-*");
        specification.setWorkingDirectory("reports");
        specification.setCommandLine("sh -c \"mkdir -p reports && cp cucumber.json reports/result-{{run}}.json\"");
        specification.setHost(host);
        SpringContextHolder.getRepositoryService().create(host, specification);
    }

    @AfterClass
    public static void stopJenkins() {
        jenkins.stop();
    }

    @Test
    public void runsTheJobOnJenkinsAndImportsAndQualifiesTheResultsOfItsWorkspace() throws Exception {
        TestServer.Reply reply = server.send("POST", "/api/internal/execute/onjenkins", ADMIN, "application/json", "{\"parameters\":{\"run\":\"1\"}}");
        assertEquals(200, reply.status);

        JSONObject status = status();
        for (int i = 0; i < 300 && "running".equals(status.getString("status")); i++) {
            Thread.sleep(100);
            status = status();
        }
        assertEquals("failed", status.getString("status"));
        assertEquals("1 of 2 tests failed", status.getString("message"));
        assertEquals(0, SpringContextHolder.getEventRepository().fetchLatest("onjenkins", Event.EXECUTION_FINISHED).<Number>get("exitCode").intValue());
    }

    private static JSONObject status() throws Exception {
        return new JSONObject(server.get("/api/internal/execute/status/onjenkins", ADMIN).body);
    }
}
