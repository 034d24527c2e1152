package com.torrotro.xltest.service;

import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.TestRunId;

/**
 * The event registry is used to register or deregister handlers.
 *
 */
public interface EventRegistry {

	/**
	 * In EventDispatcher, this removes the handlers of the run and all its child runs.
	 */
	void unregisterAll(TestRunId runId);

	void registerHandler(TestRunId runId, EventHandler handler);
}
