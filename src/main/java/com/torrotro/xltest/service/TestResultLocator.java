/*
 * Finds test result files on a remote host through a fluent setup. forHost builds the Host from
 * connection details, and forTestTool looks the tool up by name. locate then opens a connection,
 * asks the tool to collect matching files under the base directory, and closes the connection.
 * Both setup methods must run before locate, since host and testTool start out null.
 */
package com.torrotro.xltest.service;

import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xltest.domain.TestTool;
import com.torrotro.xltest.repository.HostRepository;
import com.torrotro.xltest.repository.TestToolRepository;
import com.torrotro.xltest.utils.glob.FileMatcher;

import java.util.Collection;

public class TestResultLocator {

    private final TestToolRepository testTools;
    /**
     * Set by forHost and forTestTool and kept per instance, so one locator serves one host and
     * tool pair at a time.
     */
    private Host host;
    private TestTool testTool;

    public TestResultLocator(TestToolRepository testTools) {
        this.testTools = testTools;
    }

    public TestResultLocator forHost(String type, String address, String username, String password, String jobName) {
        this.host = HostRepository.create(type, address, username, password, jobName);
        return this;
    }

    public TestResultLocator forTestTool(String testToolName) {
        this.testTool = testTools.findByName(testToolName);
        return this;
    }

    /**
     * The pattern is wrapped in a FileMatcher and passed with the base directory to the test tool,
     * which decides how to search. The finally block closes the connection even when the search
     * throws.
     */
    public Collection<OverthereFile> locate(String baseDir, String pattern) {
        OverthereConnection connection = host.getConnection();
        try {
            return testTool.findTestResultPaths(connection.getFile(baseDir), new FileMatcher(pattern));
        }
        finally {
            connection.close();
        }
    }

    public Host getHost() {
        return host;
    }
}
