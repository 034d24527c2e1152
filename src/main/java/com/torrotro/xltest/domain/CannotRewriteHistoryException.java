/*
 * Import failure raised when an event's last-modified time is older than the latest stored
 * event's, so it cannot be placed before existing history; the message shows both timestamps and
 * both events.
 */
package com.torrotro.xltest.domain;

public class CannotRewriteHistoryException extends ImportException {

    private final Event event;
    private final Event latestEvent;

    public CannotRewriteHistoryException(Event event, Event latestEvent) {
        super("Unable to store event [" + event + "].\nReason: its last modified date ["
                + event.getLastModified() + "] is older than the latest event's last modified date ["
                + latestEvent.getLastModified() + "].\nLatest event: [" + latestEvent + "]");
        this.event = event;
        this.latestEvent = latestEvent;
    }
}
