/*
 * Qualification whose qualifiers ignore every incoming event and always report a pass, emitting it
 * as a qualificationComputed event for the given test run.
 */
package com.torrotro.xltest.domain;

import java.util.UUID;

import static com.torrotro.xltest.domain.Event.props;
import static java.lang.Boolean.TRUE;

public class DefaultQualification extends Qualification {

    /**
     * Each call returns a new stateless qualifier bound to testRunId. getEvent reads
     * getQualificationResult, so the event always carries TRUE.
     */
    public Qualifier getQualifier(final UUID testRunId) {
        return new Qualifier() {
            @Override
            public void update(Event event) {
            }

            @Override
            public Boolean getQualificationResult() {
                return TRUE;
            }

            @Override
            public Event getEvent() {
                return new Event(testRunId, "qualificationComputed", props("qualification", getQualificationResult()));
            }
        };
    }

}
