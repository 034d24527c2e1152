/*
 * Contract for items that can run a test: report readiness, run with parameters while sending
 * events to a handler, update command line and host, and export their settings.
 */
package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.xltest.view.ExecutionParameterRequest;

import java.util.Map;
import java.util.UUID;

public interface Executable {

    boolean isExecutable();

    void execute(UUID testRunId, Map<String, Object> parameters, EventHandler eventHandler);

    boolean updateExecutionProperties(String commandLine, Host host);

    /**
     * Converts to a simple POJO representation.
     */
    ExecutionParameterRequest toExecutionParameterRequest();
}
