package com.torrotro.deployit.plugin.overthere;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xltest.jenkins.JenkinsConnection;

import java.util.Map;

/**
 * A job on a Jenkins server: a command run on this host triggers the job with the command line as
 * its commandLine parameter, and files are read from the job's workspace.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE, versioned = false,
        description = "A Jenkins job that runs the tests, with the test results in its workspace.")
public class JenkinsHost extends Host {

    @Property(description = "URL of the Jenkins server, ending in /.")
    private String address;

    @Property(description = "Name of the parameterised job that runs the command line given as its commandLine parameter.")
    private String jobName;

    @Property(required = false, description = "Further parameters of the job.")
    private Map<String, String> jobParameters;

    @Property(required = false, description = "User to log on to Jenkins with.")
    private String username;

    @Property(required = false, password = true, description = "Password or API token of the user.")
    private String password;

    @Property(required = false, defaultValue = "60", description = "Minutes a build may take before it is stopped.")
    private int timeout;

    @Override
    protected String getProtocol() {
        return JenkinsConnection.JENKINS_PROTOCOL;
    }
}
