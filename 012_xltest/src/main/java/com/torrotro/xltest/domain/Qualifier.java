/*
 * Takes a run's events through update, then reports a pass/fail result and an event.
 */
package com.torrotro.xltest.domain;

public interface Qualifier {

    void update(Event e);

    Boolean getQualificationResult();

    Event getEvent();
}
