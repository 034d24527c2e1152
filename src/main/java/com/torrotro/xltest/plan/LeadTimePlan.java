/*
 * Plan node holding an integer lead time, fixed at construction and returned unchanged.
 */
package com.torrotro.xltest.plan;

public class LeadTimePlan implements Plan {

	private final int 	leadTime;
	
	public LeadTimePlan(int leadTime) {
		this.leadTime = leadTime;
	}
	
	public int getLeadTime() {
		return leadTime;
	}

}
