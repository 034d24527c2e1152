package com.torrotro.xltest.view;

import java.util.Map;
import java.util.Set;

/**
 * What a run of an executable test specification needs: its command line, its host and the values
 * known for each of its parameters. A null command line or host must come with the request to
 * execute.
 */
public class ExecutionParameterRequest {
    private final String commandLine;
    private final String hostId;
    private final Map<String, Set<String>> parameters;

    public ExecutionParameterRequest(String commandLine, String hostId, Map<String, Set<String>> parameters) {
        this.commandLine = commandLine;
        this.hostId = hostId;
        this.parameters = parameters;
    }

    public String getCommandLine() {
        return commandLine;
    }

    public String getHostId() {
        return hostId;
    }

    public Map<String, Set<String>> getParameters() {
        return parameters;
    }
}
