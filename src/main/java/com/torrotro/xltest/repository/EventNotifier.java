/*
 * Receives an event together with the id of the test run it belongs to.
 */
package com.torrotro.xltest.repository;

import com.torrotro.xltest.domain.Event;

import java.util.UUID;

public interface EventNotifier {
    void notify(UUID testRunId, Event event);
}
