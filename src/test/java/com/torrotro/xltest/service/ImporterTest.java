package com.torrotro.xltest.service;

import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xltest.domain.AlreadyImportedException;
import com.torrotro.xltest.domain.CannotRewriteHistoryException;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.ImportException;
import com.torrotro.xltest.domain.MalformedInputException;
import com.torrotro.xltest.domain.NothingToImportException;
import com.torrotro.xltest.domain.PassiveTestSpecification;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.elasticsearch.ElasticSearchClientFactoryBean;
import com.torrotro.xltest.repository.TestRunsRepository;
import com.torrotro.xltest.repository.TestRunsRepositoryImpl;
import com.torrotro.xltest.repository.TestToolRepository;

import java.io.File;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Imports into a test specification as POST /api/internal/import does: each event is checked
 * against the latest import, then stored.
 */
public class ImporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ElasticSearchClientFactoryBean node;
    private EventRepository eventRepository;
    private TestRunsRepository testRuns;
    private Importer importer;
    private final PassiveTestSpecification cucumberSpecification = specification("Cucumber");

    private final EventHandler store = new EventHandler() {
        @Override
        public void onReceive(Event event) throws Exception {
            TestSpecificationExecutor.checkNewEventIsModifiedAfterLatestExistingEvent(event, eventRepository.fetchLatest(event.getTestSpecification(), Event.IMPORT_STARTED));
            eventRepository.insert(event, true);
        }
    };

    @BeforeClass
    public static void boot() {
        LocalBooter.boot();
    }

    @Before
    public void start() throws Exception {
        node = new ElasticSearchClientFactoryBean();
        node.setPathData(folder.newFolder("events").getPath());
        node.afterPropertiesSet();
        eventRepository = new EventRepositoryImpl(node.getObject());
        testRuns = new TestRunsRepositoryImpl(eventRepository);
        importer = new Importer(new TestToolRepository(), testRuns);
    }

    @After
    public void stop() throws Exception {
        node.destroy();
    }

    @Test
    public void importsTheResultsOfEachToolAsAQualifiedRun() throws Exception {
        assertImportedRun("Cucumber", "results/cucumber", false, "1 of 2 tests failed");
        assertImportedRun("JMeter", "results/jmeter", true, "");
        assertImportedRun("Gatling", "results/gatling", false, "1 requests failed");
    }

    @Test
    public void refusesResultsNoNewerThanTheLatestImport() throws Exception {
        File report = new File(folder.newFolder("results"), "cucumber.json");
        Files.write(Resources.toByteArray(Resources.getResource("results/cucumber/cucumber.json")), report);
        report.setLastModified(1400000000000L);
        importer.importLatestResults(cucumberSpecification, UUID.randomUUID(), LocalFile.valueOf(report.getParentFile()), store);
        long stored = eventRepository.countAll();

        assertRefused(report.getParentFile(), AlreadyImportedException.class);
        report.setLastModified(1300000000000L);
        assertRefused(report.getParentFile(), CannotRewriteHistoryException.class);
        assertEquals(stored, eventRepository.countAll());
    }

    @Test
    public void reportsMissingAndBrokenResults() throws Exception {
        File results = folder.newFolder("results");
        assertRefused(results, NothingToImportException.class);
        Files.write("[{\"id\": \"login\", \"elements\": [".getBytes(), new File(results, "cucumber.json"));
        assertRefused(results, MalformedInputException.class);
    }

    private void assertImportedRun(String testTool, String results, boolean passed, String failureReason) throws Exception {
        UUID runId = UUID.randomUUID();
        importer.importLatestResults(specification(testTool), runId, LocalFile.valueOf(new File(Resources.getResource(results).toURI())), store);

        TestRun run = testRuns.getTestRun(runId);
        assertEquals(testTool, run.getTestSpecificationName());
        assertTrue(run.isFinished());
        assertEquals(passed, run.getQualificationResult());
        assertEquals(failureReason, run.getFailureReason());
    }

    private void assertRefused(File results, Class<? extends ImportException> refusal) {
        try {
            importer.importLatestResults(cucumberSpecification, UUID.randomUUID(), LocalFile.valueOf(results), store);
            fail();
        } catch (ImportException e) {
            assertEquals(refusal, e.getClass());
        }
    }

    private static PassiveTestSpecification specification(String testTool) {
        PassiveTestSpecification specification = PassiveTestSpecification.newTestSpecification("Configuration/Projects/demo/" + testTool);
        specification.setTestToolName(testTool);
        return specification;
    }
}
