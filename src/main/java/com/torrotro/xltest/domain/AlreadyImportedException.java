/*
 * Signals an import whose event matches one already stored. It keeps both the earlier event and
 * the new one for the caller. The message lists the new event's properties first, then the
 * original's.
 */
package com.torrotro.xltest.domain;

public class AlreadyImportedException extends ImportException {
    private final Event originalEvent;

    private final Event event;

    public AlreadyImportedException(Event originalEvent, Event event) {
        super(String.format("Already imported a test run with these properties %s: %s", event.getProperties().toString(), originalEvent.getProperties().toString()));
        this.originalEvent = originalEvent;
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    public Event getOriginalEvent() {
        return originalEvent;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + event.toString();
    }
}
