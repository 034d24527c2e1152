/*
 * Signals that an event cannot be stored because its tested-at time is older than that of the
 * latest stored event, and keeps both events so callers can inspect the conflict.
 */
package com.torrotro.xlt.plugin.api.testrun;

import com.torrotro.xlt.plugin.api.resultparser.ImportException;

public class TestRunNotImportedInChronologicalOrderException extends ImportException {

    private final Event event;
    private final Event latestEvent;

    public TestRunNotImportedInChronologicalOrderException(final Event event, final Event latestEvent) {
        // Both events must be non-null, since the message calls getTestedAt and toString on each.
        super(
            "Unable to store event [" + event + "].\n" +
            "Reason: its last modified date [" + event.getTestedAt() + "] is older than the latest event's last modified date [" + latestEvent.getTestedAt() + "].\n" +
            "Latest event: [" + latestEvent +"]"
        );
        this.event = event;
        this.latestEvent = latestEvent;
    }

    public Event getEvent() {
        return event;
    }

    public Event getLatestEvent() {
        return latestEvent;
    }
}
