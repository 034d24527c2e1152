/*
 * Fills in the three import events from a PerformanceResultsSummary that subclasses construct. The
 * started event carries the subclass's timestamp and importable path. The results event is created
 * from the summary. The finished event reports the summary's duration, or a failure reason when no
 * summary exists.
 */
package com.torrotro.xltest.importers;

import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.ImportException;
import com.torrotro.xltest.domain.PerformanceResultsSummary;

import java.util.UUID;

public abstract class AbstractPerformanceSummaryResultsImporter extends AbstractPerformanceResultsImporter {

    /**
     * Written by createPerformanceResultsEvent and read by createImportFinishedEvent, so it
     * carries state from the results step to the finished step. Because it is assigned only after
     * construction succeeds, a failed construction leaves any value from an earlier import on the
     * same instance in place.
     */
    private PerformanceResultsSummary performanceResultsSummary;

    @Override
    public Event createImportStartedEvent(UUID testRunId) {
        return Event.withRunId(testRunId, "importStarted")
                .setLastModified(getTimestamp())
                .setFileName(getImportablePath());
    }

    @Override
    public Event createPerformanceResultsEvent(UUID testRunId) throws ImportException {
        performanceResultsSummary = constructPerformanceResultsSummary();
        return performanceResultsSummary.createPerformanceResultEvent(testRunId);
    }

    @Override
    public Event createImportFinishedEvent(UUID testRunId) {
        // Null here means constructPerformanceResultsSummary never completed on this instance, for
        // example because it threw.
        if(performanceResultsSummary != null) {
            return Event.withRunId(testRunId, "importFinished")
                    .setDuration(performanceResultsSummary.getDuration());
        } else {
            return Event.withRunId(testRunId, "importFinished")
                    .setFailureReason("No performance result has be calculated");
        }
    }

    public abstract String getImportablePath();

    public abstract PerformanceResultsSummary constructPerformanceResultsSummary() throws ImportException;
}
