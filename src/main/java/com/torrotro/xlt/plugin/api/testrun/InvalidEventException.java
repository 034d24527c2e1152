package com.torrotro.xlt.plugin.api.testrun;

/**
 * Is thrown when an event is invalid.
 */
public class InvalidEventException extends RuntimeException {

    private final Event event;

    /**
     * Keeps the offending event so callers can report it through getEvent.
     */
    public InvalidEventException(Event e, String s) {
        super(s);
        event = e;
    }

    public Event getEvent() {
        return event;
    }
}
