/*
 * Receives events through update and reports a qualification result and an event from them.
 */
package com.torrotro.xltest.domain;

public interface Qualifier {

	public void update(Event event);

	public QualificationResult getQualificationResult();

	public Event getEvent();

}
