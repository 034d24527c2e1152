/*
 * Composite plan holding child plans; the list passed in is stored and returned as the same
 * reference.
 */
package com.torrotro.xltest.plan;

import java.util.List;

public class ParallelPlan implements Plan {

	private final List<Plan> plans;
	
	public ParallelPlan(List<Plan> plans) {
		this.plans = plans;
	}
	
	public List<Plan> getPlans() {
		return plans;
	}
}
