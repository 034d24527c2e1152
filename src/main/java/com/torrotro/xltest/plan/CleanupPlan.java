/*
 * Plan node that only stores a cleanup command string given at construction.
 */
package com.torrotro.xltest.plan;

public class CleanupPlan implements Plan {

	private String cleanupCommandUponTimeout;
	
	public CleanupPlan(String cleanupCommandUponTimeout) {
		this.cleanupCommandUponTimeout = cleanupCommandUponTimeout;
	}

}
