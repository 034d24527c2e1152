/*
 * Run-level validation failure carrying the event list it concerns; a null list raises
 * NullPointerException.
 */
package com.torrotro.xlt.plugin.api.testrun;

import com.google.common.base.Preconditions;

import java.util.List;

public class InvalidRunException extends RuntimeException {

    private final List<Event> events;

    public InvalidRunException(List<Event> events, String s) {
        super(s);
        this.events = Preconditions.checkNotNull(events);
    }
}
