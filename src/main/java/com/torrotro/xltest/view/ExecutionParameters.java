package com.torrotro.xltest.view;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * The body of a request to execute a test specification: an optional command line and host id
 * that replace the specification's own, and the values of its parameters.
 */
public class ExecutionParameters {
    private String commandLine;
    private String hostId;
    private Map<String, Object> parameters = new HashMap<String, Object>();

    /**
     * A command line and a host must come from the request or the specification, and every
     * parameter that the specification asks for must have a value here.
     */
    public boolean satisfies(ExecutionParameterRequest request) {
        return !(Strings.isNullOrEmpty(commandLine) && Strings.isNullOrEmpty(request.getCommandLine()))
                && !(Strings.isNullOrEmpty(hostId) && Strings.isNullOrEmpty(request.getHostId()))
                && parameters.keySet().containsAll(request.getParameters().keySet());
    }

    public String getCommandLine() {
        return commandLine;
    }

    public void setCommandLine(String commandLine) {
        this.commandLine = commandLine;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }
}
