/*
 * Static helpers that pass events to an EventHandler and turn every failure into an
 * ImportException for importers.
 */
package com.torrotro.xltest.importers;

import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.ImportException;
import com.torrotro.xltest.domain.ImportFailedException;

import java.util.Map;
import java.util.UUID;

/**
 * Helper methods for Importers
 */
public class ImporterUtil {

    /**
     * Convenience overload that builds the Event from a run id, type and properties, then
     * delegates to the event-based overload.
     */
    public static void sendEvent(EventHandler eventHandler, UUID testRunId, String eventType, Map<String, Object> eventProperties) throws ImportException {
        sendEvent(eventHandler, new Event(testRunId, eventType, eventProperties));
    }

    /**
     * An ImportException from the handler is rethrown unchanged; any other exception is wrapped in
     * ImportFailedException with the original as its cause.
     */
    public static void sendEvent(EventHandler eventHandler, Event event) throws ImportException {
        try {
            eventHandler.onReceive(event);
        } catch (ImportException e) {
            throw e;
        } catch (Exception e) {
            throw new ImportFailedException("Could not register event", e);
        }
    }

}
