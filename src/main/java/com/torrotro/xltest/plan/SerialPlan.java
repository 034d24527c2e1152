/*
 * Composite plan holding an ordered list of child plans; the same list reference is stored and
 * returned.
 */
package com.torrotro.xltest.plan;

import java.util.List;

public class SerialPlan implements Plan {

    private final List<Plan> plans;
    
    public SerialPlan(List<Plan> plans) {
        this.plans = plans;
    }
    
    public List<Plan> getPlans() {
        return plans;
    }
    
}
