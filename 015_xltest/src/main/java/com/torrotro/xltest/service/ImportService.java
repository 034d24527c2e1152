/*
 * Imports test result files for a test specification and stores them as events. Files are found
 * under a search root with a glob pattern and passed through a TestResultParserDriver, which wraps
 * a parser built by the specification's test tool. Each run the parser returns is enriched with
 * metadata, stored and then qualified. The metadata entry point requires a TestToolNameAware
 * specification, matches every file, and refuses a second concurrent import for the same
 * specification id through a shared map of flags. It also closes the search root's connection
 * afterwards. The ActiveTestSpecification entry point uses the specification's own search pattern
 * and no metadata, and it takes neither that guard nor the connection close.
 */
package com.torrotro.xltest.service;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlt.plugin.api.resultparser.ImportException;
import com.torrotro.xlt.plugin.api.resultparser.NothingToImportException;
import com.torrotro.xlt.plugin.api.resultparser.TestResultParser;
import com.torrotro.xlt.plugin.api.resultparser.TestResultParserDriver;
import com.torrotro.xlt.plugin.api.resultparser.UnexpectedFormatException;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Qualification;
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.domain.Qualifier;
import com.torrotro.xltest.domain.TestToolFactory;
import com.torrotro.xltest.domain.TestToolNameAware;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.repository.TestToolRepository;
import com.torrotro.xltest.utils.glob.FileMatcher;
import com.torrotro.xltest.utils.glob.Globbit;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ImportService {
    private static final Logger LOG = LoggerFactory.getLogger(ImportService.class);

    private final TestToolRepository testToolRepository;
    private final EventRepository eventRepository;
    private final TestRunsRepository testRunsRepository;
    private final TestSpecificationRepository testSpecificationRepository;
    /**
     * One flag per specification id, set while an import runs. Entries are never removed: a
     * finished import resets its flag to false so it can be reused.
     */
    private final ConcurrentHashMap<String, AtomicBoolean> currentlyImporting = new ConcurrentHashMap<>();

    @Autowired
    public ImportService(TestToolRepository testToolRepository, TestRunsRepository testRunsRepository, EventRepository eventRepository, TestSpecificationRepository testSpecificationRepository) {
        this.testToolRepository = testToolRepository;
        this.testRunsRepository = testRunsRepository;
        this.eventRepository = eventRepository;
        this.testSpecificationRepository = testSpecificationRepository;
    }

    /**
     * Throws IllegalArgumentException for specifications that are not TestToolNameAware, and
     * ConcurrentImportException when the same specification id is already importing.
     */
    public void importTestResults(BaseTestSpecification testSpecification, String testRunId, OverthereFile resultsSearchRoot, Map<String, Object> metadata) throws ImportException {
        LOG.debug("importTestResults(spec={}, testRunId={} )", testSpecification.getName(), testRunId);
        if (testSpecification instanceof TestToolNameAware) {
            FileMatcher fileMatcher = new FileMatcher("**/*");
            importTestResultsIfNotAlreadyImporting(testSpecification, testRunId, resultsSearchRoot, fileMatcher, metadata);
        } else
            throw new IllegalArgumentException("Can only import results from test specifications that are TestToolNameAware!");
    }

    public void importTestResults(ActiveTestSpecification testSpecification, String testRunId, OverthereFile resultsSearchRoot) throws ImportException {
        LOG.debug("importTestResults(spec={}, testRunId={} )", testSpecification.getName(), testRunId);
        FileMatcher fileMatcher = new FileMatcher(testSpecification.getSearchPattern());
        importTestResults(testSpecification, testRunId, resultsSearchRoot, fileMatcher, Collections.<String,Object>emptyMap());
    }

    /**
     * An empty match is an error here, so callers never hand an empty file set to the parser. The
     * message includes both the root and the pattern.
     */
    private SortedSet<OverthereFile> globFiles(OverthereFile root, FileMatcher matcher, Globbit.GlobMode globMode) throws NothingToImportException {
        SortedSet<OverthereFile> overthereFiles = Globbit.find(root, matcher, globMode);

        if (overthereFiles.isEmpty()) {
            throw new NothingToImportException(String.format("No test results found in '%s' with pattern '%s'", root, matcher));
        }

        return overthereFiles;
    }

    private void importTestResultsIfNotAlreadyImporting(BaseTestSpecification testSpecification, String testRunId, OverthereFile resultsSearchRoot, FileMatcher fileMatcher,
                                                        Map<String, Object> metadata) throws ImportException {
        // setImporting returns false only when another import of this id has its flag set to true.
        if (!setImporting(testSpecification.getId()))
            throw new ConcurrentImportException();

        try {
            importTestResults(testSpecification, testRunId, resultsSearchRoot, fileMatcher, metadata);
        } finally {
            // Runs in finally so a failed import does not leave the specification locked. The map
            // entry is never null here, because setImporting created it before this point. The
            // connection is closed on success and on failure alike, unless the root is null.
            currentlyImporting.get(testSpecification.getId()).set(false);
            if (resultsSearchRoot != null)
                resultsSearchRoot.getConnection().close();
        }
    }

    private void importTestResults(BaseTestSpecification testSpecification, String testRunId, OverthereFile resultsSearchRoot, FileMatcher fileMatcher,
                                   Map<String, Object> metadata) throws ImportException {
        LOG.debug("importLatestResults(testSpecId={})", testSpecification.getName());

        // Casts to TestToolNameAware. The metadata entry point has checked this; the
        // ActiveTestSpecification entry point relies on the specification being one.
        TestToolFactory scriptableTestTool = testToolRepository.findTestToolConfigurationByName(((TestToolNameAware) testSpecification).getTestToolName());
        // Instantiate the parser to use for this import
        TestResultParser testResultParser = scriptableTestTool.create(testSpecification, resultsSearchRoot, eventRepository);
        TestResultParserDriver testResultParserDriver = new TestResultParserDriver(testResultParser);
        // Find in the results folder the files that match the pattern
        SortedSet<OverthereFile> filesToImport = globFiles(resultsSearchRoot, fileMatcher, scriptableTestTool.getGlobMode());
        LOG.debug("Found {} files to import. Sending them to the runner", filesToImport.size());
        // Run the driver. This will translate the test output to events we need to store
        List<List<Event>> runs;
        try {
            runs = testResultParserDriver.run(filesToImport, testSpecification.getName());
        } catch (UnexpectedFormatException ufe) {
            // The parser's exception is replaced by one with a user-facing message naming the test
            // tool. The same file set is kept.
            String message = enhanceExceptionWithTestParserInfo(scriptableTestTool, ufe);
            throw new UnexpectedFormatException(message, filesToImport);
        }
        // Files can match and still produce no runs, for example when the parser finds nothing
        // new. That case is also reported as NothingToImportException.
        if (runs.isEmpty()) {
            throw new NothingToImportException("No new test results are found.");
        } else {
            for (List<Event> run : runs) { // a parser may return more than one test run
                // Metadata is applied before insertRun so the stored events include it.
                // Qualification runs only after the run is stored.
                enrichEventsWithCustomMetaData(run, metadata);
                eventRepository.insertRun(run);
                qualifyRun(testSpecification, run);
            }
        }
    }

    /**
     * Needs at least one file in the exception. For files a.xml, b.xml and c.xml the text becomes
     * "a.xml and 2 other files".
     */
    private String enhanceExceptionWithTestParserInfo(TestToolFactory scriptableTestTool, UnexpectedFormatException ufe) {
        String firstFile = ufe.files.get(0).getName();
        if (ufe.files.size() > 1) {
            firstFile += String.format(" and %s other files", ufe.files.size() - 1);
        }
        return String.format("Unable to parse result files (%s). This parser is for test tool %s. Are you sure that this is the correct type?",
            firstFile, scriptableTestTool.getDescription());
    }

    /**
     * Specifications without a qualification are stored but get no qualification result.
     * run.get(0) assumes every run has at least one event.
     */
    private void qualifyRun(final BaseTestSpecification testSpecification, final List<Event> run) {
        final Qualification testQualification = testSpecification.getQualification();
        if (testQualification != null) {
            // the qualifier uses the test run id of the first event
            final Qualifier qualifier = testQualification.getQualifier(testSpecification, run.get(0).getTestRunId(), testRunsRepository);
            QualificationResult qualificationResult = qualifier.getQualificationResult(run);
            testSpecificationRepository.addQualificationResult(qualificationResult);
        }
    }

    /**
     * Every event receives the same metadata properties. An empty map leaves the events as they
     * are.
     */
    private void enrichEventsWithCustomMetaData(List<Event> events, Map<String, Object> metadata) {
        for(Event event : events) {
            event.updateWithProperties(metadata);
        }
    }

    /**
     * Synchronized so the containsKey check and the put cannot interleave between two callers. The
     * first call for an id creates a flag already set to true. Later calls succeed only by
     * flipping an existing false flag to true.
     */
    private synchronized boolean setImporting(String testSpecId) {
        if (!currentlyImporting.containsKey(testSpecId)) {
            currentlyImporting.put(testSpecId, new AtomicBoolean(true));
            return true;
        } else
            return currentlyImporting.get(testSpecId).compareAndSet(false, true);

    }

}
