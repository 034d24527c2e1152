/*
 * Turns a sorted set of result files into runs of events. The wrapped parser turns the files into
 * one event list per run. Each list is stamped with its own new random run id. Events that lack a
 * test specification name get the one passed in. The parser must be non-null at construction.
 * Events are changed in place, so the parser's lists and the returned copies hold the same Event
 * objects.
 */
package com.torrotro.xlt.plugin.api.resultparser;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlt.plugin.api.testrun.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.UUID;

public class TestResultParserDriver {
    private final TestResultParser testResultParser;

    public TestResultParserDriver(TestResultParser testResultParser) {
        this.testResultParser = Preconditions.checkNotNull(testResultParser);
    }

    public List<List<Event>> run(SortedSet<OverthereFile> files, String testSpecificationName) throws ImportException {
        final List<List<Event>> runs = new ArrayList<List<Event>>();

        // The set's sort order becomes the list order the parser sees.
        List<List<Event>> eventsList = testResultParser.generateEventsFromFiles(new ArrayList<>(files));

        for (List<Event> eventList : eventsList) {
            // A fresh UUID per inner list marks each list as a separate run.
            UUID runId = UUID.randomUUID();
            updateEvents(eventList, runId, testSpecificationName);
            runs.add(new ArrayList<>(eventList));
        }

        return runs;
    }

    private void updateEvents(List<Event> eventList, UUID runId, String testSpecificationName) {
        for (Event e : eventList) {
            e.setTestRunId(runId.toString());
            // An existing non-empty name is kept; only null or empty names are replaced.
            if (Strings.isNullOrEmpty(e.getTestSpecificationName())) {
                e.setTestSpecificationName(testSpecificationName);
            }
        }
    }
}
