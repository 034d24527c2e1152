/*
 * Fixes the order of events for one import: a started event, then the performance results event,
 * then a finished event. Subclasses supply the three events. Each event goes through
 * ImporterUtil.sendEvent to the handler.
 */
package com.torrotro.xltest.importers;

import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.ImportException;
import com.torrotro.xltest.domain.Importable;

import java.util.UUID;

public abstract class AbstractPerformanceResultsImporter implements Importable {

    @Override
    public void doImport(UUID testRunId, EventHandler eventHandler) throws ImportException {
        ImporterUtil.sendEvent(eventHandler, createImportStartedEvent(testRunId));

        // The finally block sends the finished event even when building or sending the results
        // event throws; if sending the finished event also throws, that exception replaces the
        // earlier one.
        try {
            ImporterUtil.sendEvent(eventHandler, createPerformanceResultsEvent(testRunId));
        }
        finally {
            ImporterUtil.sendEvent(eventHandler, createImportFinishedEvent(testRunId));
        }
    }

    public abstract Event createImportStartedEvent(UUID testRunId);

    public abstract Event createPerformanceResultsEvent(UUID testRunId) throws ImportException;

    public abstract Event createImportFinishedEvent(UUID testRunId);
}
