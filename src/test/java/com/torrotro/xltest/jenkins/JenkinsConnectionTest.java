package com.torrotro.xltest.jenkins;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.CharStreams;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.jenkins.server.JenkinsStandIn;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.OverthereProcess;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The "jenkins" protocol of a JenkinsHost against the Jenkins stand-in on loopback: a command run
 * on the host is a build of the job, waited for, with the results read from the job's workspace.
 */
public class JenkinsConnectionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JenkinsStandIn jenkins;

    @After
    public void stopJenkins() {
        if (jenkins != null) {
            jenkins.stop();
        }
    }

    private OverthereConnection connect(long quietPeriodMillis) throws Exception {
        return connect(quietPeriodMillis, null, null);
    }

    private OverthereConnection connect(long quietPeriodMillis, String username, String password) throws Exception {
        jenkins = new JenkinsStandIn(0, folder.newFolder("workspace"), quietPeriodMillis);
        if (username != null) {
            jenkins.requireUser(username, password);
        }
        LocalBooter.boot();
        Host host = (Host) Type.valueOf("overthere.JenkinsHost").getDescriptor().newInstance("Infrastructure/Jenkins");
        host.setProperty("username", username);
        host.setProperty("password", password);
        host.setProperty("address", address());
        host.setProperty("jobName", "tests");
        host.setProperty("jobParameters", ImmutableMap.of("suite", "smoke"));
        return host.getConnection();
    }

    private String address() {
        return "http://127.0.0.1:" + jenkins.getPort() + "/";
    }

    @Test
    public void runsTheCommandAsABuildOfTheJobAndReadsItsWorkspace() throws Exception {
        OverthereConnection connection = connect(0);
        OverthereProcess build = connection.startProcess(CmdLine.build("sh", "-c", "mkdir -p reports && echo $XL_TEST_RUN_ID $suite > reports/result.txt"));
        assertEquals(JenkinsQueueInspector.BUILD_SUCCESS, build.waitFor());

        List<OverthereFile> reports = connection.getFile("reports").listFiles();
        assertEquals(1, reports.size());
        assertEquals("reports/result.txt", reports.get(0).getPath());
        try (Reader reader = new InputStreamReader(reports.get(0).getInputStream(), Charsets.UTF_8)) {
            assertTrue(CharStreams.toString(reader).matches("[0-9a-f-]{36} smoke\n"));
        }
    }

    @Test
    public void aFailedBuildGivesAFailedExit() throws Exception {
        OverthereProcess build = connect(0).startProcess(CmdLine.build("false"));
        assertEquals(JenkinsQueueInspector.BUILD_FAILURE, build.waitFor());
    }

    @Test
    public void cancellingTakesTheQueuedBuildOutOfTheQueue() throws Exception {
        OverthereProcess build = connect(60000).startProcess(CmdLine.build("true"));
        JenkinsQueueInspector inspector = new JenkinsQueueInspector(new URL(address()), "tests", null, null, "suite", "smoke");
        assertEquals(1, inspector.inspectNumberOfJobsInBuildQueue());

        waitAndCancel(build, 0);

        assertEquals(0, inspector.inspectNumberOfJobsInBuildQueue());
        assertEquals(null, inspector.getBuildNumberAndSlave());
    }

    @Test
    public void cancellingStopsTheRunningBuild() throws Exception {
        OverthereProcess build = connect(0).startProcess(CmdLine.build("sleep", "30"));

        waitAndCancel(build, 1000);

        JenkinsQueueInspector inspector = new JenkinsQueueInspector(new URL(address()), "tests", null, null, "suite", "smoke");
        assertEquals(JenkinsQueueInspector.BUILD_FAILURE, inspector.getJobStatus(60));
    }

    @Test
    public void cancellingStopsTheRunningBuildOnAJenkinsThatAsksForCredentials() throws Exception {
        OverthereProcess build = connect(0, "tester", "s3cret").startProcess(CmdLine.build("sleep", "30"));

        waitAndCancel(build, 1000);

        JenkinsQueueInspector inspector = new JenkinsQueueInspector(new URL(address()), "tests", "tester", "s3cret", "suite", "smoke");
        assertEquals(JenkinsQueueInspector.BUILD_FAILURE, inspector.getJobStatus(60));
    }

    @Test
    public void findsTheBuildOfTheRunWhereverItsParametersStandAmongItsActions() throws Exception {
        JenkinsQueueInspector inspector = new JenkinsQueueInspector(new URL("http://localhost/"), "tests", null, null, "XL_TEST_RUN_ID", "run-1");
        Map<String, Object> causes = ImmutableMap.<String, Object>of("causes", Collections.emptyList());
        Map<String, Object> parameters = ImmutableMap.<String, Object>of("parameters", Collections.singletonList(ImmutableMap.of("name", "XL_TEST_RUN_ID", "value", "run-1")));
        Map<String, Object> build = ImmutableMap.<String, Object>of("number", 7, "actions", Arrays.asList(causes, parameters));
        assertEquals(7, inspector.extractBuildNumberFromJob(ImmutableMap.of("builds", Collections.singletonList(build))));
    }

    /**
     * Waits for the build in a thread of its own and interrupts that thread after the given time,
     * as cancelling a run does.
     */
    private void waitAndCancel(final OverthereProcess build, long millis) throws Exception {
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        Thread waiting = new Thread() {
            @Override
            public void run() {
                try {
                    build.waitFor();
                } catch (Exception e) {
                    failure.set(e);
                }
            }
        };
        waiting.start();
        Thread.sleep(millis);
        waiting.interrupt();
        waiting.join(20000);
        assertTrue(failure.get().getCause() instanceof InterruptedException);
    }
}
