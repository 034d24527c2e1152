/*
 * Reports whether the test run with the given id is running.
 */
package com.torrotro.xltest.service;

import com.torrotro.xltest.domain.TestRunId;

public interface TestRunStatusProvider {
	boolean isRunning(TestRunId testRunId);
}
