/*
 * Contract for a runnable item: it reports whether it can run, runs under a test run id with
 * parameters and an event handler, and updates or exposes its execution settings.
 */
package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.xltest.view.ExecutionParameterRequest;

import java.util.Map;
import java.util.UUID;

public interface Executable {
	String getName();
	String getId();
	boolean isExecutable();
	void execute(UUID testRunId, Map<String, Object> parameters, EventHandler eventHandler) throws ImportException;
	boolean updateExecutionProperties(String commandLine, Host host);
	ExecutionParameterRequest toExecutionParameterRequest();
}
