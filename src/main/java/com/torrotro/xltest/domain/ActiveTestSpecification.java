/*
 * Configuration item for a test specification whose results are read from files: it records a tool
 * name, a file pattern, a results directory and an optional host. getRemotePath turns the host and
 * the directory into a file handle on that host's connection and falls back to the local machine.
 * newInstance builds instances through the type registry instead of the constructor.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Objects;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalConnection;

@Metadata(label = "Active Test Specification", description = "A test specification that can retrieve test results.", root = Metadata.ConfigurationItemRoot.CONFIGURATION,
        versioned = false
)
public class ActiveTestSpecification extends BaseTestSpecification implements TestToolNameAware {
    @Property(description = "Name of the test tool, such as JMeter, FitNesse or Cucumber.")
    private String testToolName;

    @Property(description = "Pattern for matching test result files.")
    private String searchPattern;

    @Property(description = "Directory where test results are located after execution completes.")
    private String workingDirectory;

    @Property(description = "Host where the test results are located.")
    private Host host;

    public String getTestToolName() {
        return testToolName;
    }

    public void setTestToolName(String testToolName) {
        this.testToolName = testToolName;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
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

    public void setSearchPattern(String pattern) {
        this.searchPattern = pattern;
    }

    public OverthereFile getRemotePath() {
        // With no host set, the directory is resolved on the local connection, so a null host
        // means the results are on this machine.
        OverthereConnection hostConnection = getHost() != null ? getHost().getConnection() : LocalConnection.getLocalConnection();
        // The directory string is resolved as given, with no check for null or empty.
        return hostConnection.getFile(workingDirectory);
    }

    public static ActiveTestSpecification newInstance(String id) {
        // The instance is created from the descriptor of type xlt.ActiveTestSpecification rather
        // than by calling the constructor, and the cast holds only while that type maps to this
        // class.
        return (ActiveTestSpecification) Type.valueOf("xlt", ActiveTestSpecification.class.getSimpleName()).getDescriptor().newInstance(id);
    }

    @Override
    public String toString() {
        // The working directory and host are left out of the string form; id, name and qualifier
        // are included.
        return Objects.toStringHelper(getClass())
                .add("id", getId())
                .add("name", getName())
                .add("testToolName", getTestToolName())
                .add("searchPattern", getSearchPattern())
                .add("qualificationType", getQualificationType())
                .toString();
    }
}
