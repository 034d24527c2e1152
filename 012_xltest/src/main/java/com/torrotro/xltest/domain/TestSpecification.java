/*
 * Configuration item that says where and how test results are found: tool name, host, working
 * directory, file search pattern and an optional qualification. Importing opens the working
 * directory on the host, or on the local machine when no host is set, and asks the test tool for
 * importables that match the search pattern. Each importable replays into an ImportHandler, which
 * tags every event with this specification's name before forwarding it. A failing importable is
 * logged and the rest continue; the connection is closed at the end, even on error.
 */
package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.xltest.utils.glob.FileMatcher;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION;
import static com.torrotro.xltest.domain.Event.props;
import static java.util.UUID.randomUUID;

@Metadata(root = CONFIGURATION, description = "A test specification")
public class TestSpecification extends BaseTestSpecification {

    private static final Logger LOG = LoggerFactory.getLogger(TestSpecification.class);

    @Property(description = "Directory where command is executed")
    private String workingDirectory;

    @Property(description = "Name of the test tool, such as JMeter, FitNesse or Cucumber")
    private String testToolName;

    @Property(description = "Host where command is executed")
    private Host host;

    @Property(description = "Test result file name pattern")
    private String searchPattern;

    @Property(description = "The algorithm used to determine the outcome of a test run (success/fail)", required = false)
    private Qualification qualification;

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public String getTestToolName() {
        return testToolName;
    }

    public void setTestToolName(String testToolName) {
        this.testToolName = testToolName;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public String getSearchPattern() {
        return searchPattern;
    }

    public void setSearchPattern(String searchPattern) {
        this.searchPattern = searchPattern;
    }

    /**
     * Uses the local connection when host is null. The returned file keeps its connection open
     * until doImport closes it.
     */
    public OverthereFile getRemotePath() {
        OverthereConnection hostConnection = getHost() != null ? getHost().getConnection() : LocalConnection.getLocalConnection();
        OverthereFile remoteFile = hostConnection.getFile(workingDirectory);
        return remoteFile;
    }

    public void doImport(UUID testRunId, TestTool testTool, EventHandler eventHandler) {
        doImport(testRunId, testTool, getRemotePath(), eventHandler);
    }

    /**
     * The caller's testRunId is shared by every importable found, so several result sets end up in
     * one run.
     */
    public void doImport(UUID testRunId, TestTool testTool, OverthereFile resultFile, EventHandler eventHandler) {
        ImportHandler importHandler = new ImportHandler(eventHandler);
        try {
            List<Importable> importables = testTool.findImportables(resultFile, new FileMatcher(getSearchPattern()));
            LOG.debug("Found {} runs to import", importables.size());
            for (Importable importable : importables) {
                try {
                    importable.doImport(testRunId, importHandler);
                } catch (Exception e) {
                    LOG.error("Unable to import test run" + importable, e);
                }
            }
        } finally {
            resultFile.getConnection().close();
        }
    }

    /**
     * Gives each importable its own random run id and reports progress over n+1 steps, where
     * discovery counts as one. For example, with n=3 it reports 25, then 50, 75 and 100 as each
     * import succeeds.
     */
    public void doImport(TestTool testTool, OverthereFile delegate, EventHandler eventHandler, ProgressCallback progressCallback) {
        TestSpecification.ImportHandler importHandler = new ImportHandler(eventHandler);
        try {
            int counter = 0;
            List<Importable> importables = testTool.findImportables(delegate, new FileMatcher(getSearchPattern()));
            LOG.debug("Found {} runs to import", importables.size());
            counter++;
            progressCallback.update(null, (counter * 100) / (importables.size() + 1));
            for (Importable importable : importables) {
                UUID testRunId = randomUUID();
                try {
                    importable.doImport(testRunId, importHandler);
                    counter++;
                    int percentage = (counter * 100) / (importables.size() + 1);
                    progressCallback.update(testRunId, percentage);
                } catch (Exception e) {
                    // A failed import does not advance counter, so progress then stops short of
                    // 100.
                    LOG.error("Unable to import test run" + importable, e);
                }
            }
        } finally {
            delegate.getConnection().close();
        }
    }

    public interface ProgressCallback {
        public void update(UUID testRunId, int percentage);
    }

    /**
     * Inner class that uses the enclosing specification's name. count goes up only after the
     * delegate returns without throwing.
     */
    public class ImportHandler implements EventHandler {

        private EventHandler eventHandler;
        public int count = 0;

        public ImportHandler(EventHandler eventHandler) {
            this.eventHandler = eventHandler;
        }

        @Override
        public void onReceive(Event event) throws Exception {
            LOG.debug("Importing event {}", event);
            eventHandler.onReceive(new Event(event, props("testSpecification", getName())));
            count++;
        }
    }

    @Override
    public Qualification getQualification() {
        return qualification;
    }

    @Override
    public void setQualification(Qualification qualification) {
        this.qualification = qualification;
    }
}
