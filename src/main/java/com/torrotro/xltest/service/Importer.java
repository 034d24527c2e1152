/*
 * Imports test results from a remote directory through the specification's test tool and passes
 * each resulting event to a handler supplied by the caller. Both public entry points resolve the
 * tool and a file pattern, then go through importResults. It wraps the handler so that every event
 * carries the specification's name and also feeds an optional qualifier, and it sends the
 * qualifier's verdict as one more event once the tool is done. importAllResults imports matching
 * files oldest first, each under a new run id, and accepts refusals as long as at least one import
 * succeeds.
 */
package com.torrotro.xltest.service;

import com.google.common.base.Strings;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.AlreadyImportedException;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.CannotRewriteHistoryException;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.ImportException;
import com.torrotro.xltest.domain.Importable;
import com.torrotro.xltest.domain.MalformedInputException;
import com.torrotro.xltest.domain.NothingToImportException;
import com.torrotro.xltest.domain.Qualification;
import com.torrotro.xltest.domain.Qualifier;
import com.torrotro.xltest.domain.TestTool;
import com.torrotro.xltest.importers.ImporterUtil;
import com.torrotro.xltest.repository.TestRunsRepository;
import com.torrotro.xltest.repository.TestToolRepository;
import com.torrotro.xltest.utils.TestToolUtils;
import com.torrotro.xltest.utils.glob.FileMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Imports the test results found under a directory with the specification's test tool. Every event
 * is tagged with the specification's name; after the results the run is qualified
 * (qualificationComputed) by the specification's qualification type, or else by the default
 * qualifier of the tool's category.
 */
@Service
public class Importer {
    private static final Logger LOG = LoggerFactory.getLogger(Importer.class);

    private final TestToolRepository testToolRepository;
    /**
     * Passed only to the qualification when a qualifier is built; the importer never reads it
     * itself.
     */
    private final TestRunsRepository testRunsRepository;

    @Autowired
    public Importer(TestToolRepository testToolRepository, TestRunsRepository testRunsRepository) {
        this.testToolRepository = testToolRepository;
        this.testRunsRepository = testRunsRepository;
    }

    /**
     * Imports the newest result under root as the run testRunId.
     */
    public void importLatestResults(BaseTestSpecification testSpecification, UUID testRunId, OverthereFile root, EventHandler eventHandler) throws ImportException {
        TestTool testTool = TestToolUtils.getTestTool(testToolRepository, testSpecification);
        FileMatcher fileMatcher = new FileMatcher(getSearchPattern(testSpecification, testTool));
        Importable importable = testTool.findLatestImportable(root, fileMatcher);
        // A null importable means no file under root matched the pattern, and this is reported as
        // an error rather than ending silently.
        if (importable == null) {
            throw new NothingToImportException(String.format("No test results found in '%s' with pattern '%s'", root, fileMatcher));
        }
        importResults(testSpecification, testTool, testRunId, importable, eventHandler);
    }

    /**
     * Imports every result under root, oldest first, each as a run of its own. A result that the
     * handler refuses as already imported or older than the latest import is skipped; when all are
     * refused, the last refusal is thrown.
     */
    public void importAllResults(BaseTestSpecification testSpecification, OverthereFile root, EventHandler eventHandler) throws ImportException {
        TestTool testTool = TestToolUtils.getTestTool(testToolRepository, testSpecification);
        FileMatcher fileMatcher = new FileMatcher(getSearchPattern(testSpecification, testTool));
        // Copied into a new list so that sorting never touches the collection the tool returned.
        List<Importable> importables = new ArrayList<Importable>(testTool.findImportables(root, fileMatcher));
        if (importables.isEmpty()) {
            throw new NothingToImportException(String.format("No test results found in '%s' with pattern '%s'", root, fileMatcher));
        }
        // Sorted by ascending timestamp so results are imported oldest first; for example,
        // timestamps 300, 100 and 200 are imported as 100, 200, 300, so each import is newer than
        // the one before it.
        Collections.sort(importables, new Comparator<Importable>() {
            @Override
            public int compare(Importable importable1, Importable importable2) {
                return Long.compare(importable1.getTimestamp(), importable2.getTimestamp());
            }
        });

        // Holds only the latest refusal; any other ImportException leaves the loop at once, and
        // imports already done before it stay in place.
        ImportException refusal = null;
        int imported = 0;
        for (Importable importable : importables) {
            try {
                importResults(testSpecification, testTool, UUID.randomUUID(), importable, eventHandler);
                imported++;
            } catch (AlreadyImportedException | CannotRewriteHistoryException e) {
                LOG.info("Skipped test results of {}: {}", testSpecification.getName(), e.getMessage());
                refusal = e;
            }
        }
        // Reaching here with imported at 0 means every file was refused, so refusal is set; for
        // example, three files that were all imported before throw the third file's
        // AlreadyImportedException, while two refusals out of three end normally.
        if (imported == 0) {
            throw refusal;
        }
    }

    private void importResults(BaseTestSpecification testSpecification, TestTool testTool, UUID testRunId, Importable importable, final EventHandler eventHandler) throws ImportException {
        // One property map is shared by every result event of the run and by the closing
        // qualification event.
        final Map<String, Object> specificationProperties = Event.props(Event.TEST_SPECIFICATION, testSpecification.getName());
        // Built before the import so that it can see every event; it is null when no qualification
        // applies.
        final Qualifier qualifier = getQualifier(testSpecification, testTool, testRunId);
        LOG.info("Importing test run {} of {}", testRunId, testSpecification.getName());
        try {
            importable.doImport(testRunId, new EventHandler() {
                @Override
                public void onReceive(Event event) throws Exception {
                    // The caller's handler gets the copy first, so when it throws, the qualifier
                    // never sees that event.
                    Event specificationEvent = new Event(event, specificationProperties);
                    eventHandler.onReceive(specificationEvent);
                    if (qualifier != null) {
                        qualifier.update(specificationEvent);
                    }
                }
            });
        } catch (RuntimeException e) {
            // Only unchecked exceptions from the tool's reading are wrapped here; checked
            // exceptions pass through as thrown.
            throw new MalformedInputException(String.format("Could not read the %s results: %s", testTool.getName(), e.getMessage()), e);
        }
        if (qualifier != null) {
            // Sent after all result events, so the verdict covers the whole run.
            ImporterUtil.sendEvent(eventHandler, new Event(qualifier.getEvent(), specificationProperties));
        }
    }

    private Qualifier getQualifier(BaseTestSpecification testSpecification, TestTool testTool, UUID testRunId) {
        Qualification qualification = testSpecification.getQualification();
        if (qualification == null) {
            // With no qualification of its own, the tool's category picks a default, and any other
            // category yields no qualifier and so no qualification event.
            if ("functional".equals(testTool.getCategory())) {
                qualification = Qualification.getQualificationFor(BaseTestSpecification.DEFAULT_FUNCTIONAL_TEST_QUALIFIER);
            } else if ("performance".equals(testTool.getCategory())) {
                qualification = Qualification.getQualificationFor(BaseTestSpecification.DEFAULT_PERFORMANCE_TEST_QUALIFIER);
            } else {
                return null;
            }
        }
        return qualification.getQualifier(testRunId, testRunsRepository);
    }

    /**
     * The active specification's own pattern, else the test tool's default.
     */
    private String getSearchPattern(BaseTestSpecification testSpecification, TestTool testTool) {
        // Only an active specification carries its own pattern, and a null or empty pattern falls
        // back to the tool's default.
        if (testSpecification instanceof ActiveTestSpecification) {
            String searchPattern = ((ActiveTestSpecification) testSpecification).getSearchPattern();
            if (!Strings.isNullOrEmpty(searchPattern)) {
                return searchPattern;
            }
        }
        return testTool.getDefaultSearchPattern();
    }
}
