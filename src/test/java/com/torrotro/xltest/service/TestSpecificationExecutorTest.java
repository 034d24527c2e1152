/*
 * Tests TestSpecificationExecutor with a real Importer writing through TestRunsRepositoryImpl into
 * the event store of the EventStore rule. One test copies the same Cucumber report into the
 * working directory under several names and modification times. It checks that repeated imports
 * take each file once, as a run of its own, by counting events. The other test holds a task under
 * the specification's name and expects a second submission to be refused. LocalBooter is booted
 * once for the class, before any specification is created.
 */
package com.torrotro.xltest.service;

import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.repository.TestRunsRepositoryImpl;
import com.torrotro.xltest.repository.TestToolRepository;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.index.query.FilterBuilders;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class TestSpecificationExecutorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final EventStore store = new EventStore();

    private EventRepository eventRepository;
    private Importer importer;
    private ActiveTestSpecification specification;

    @BeforeClass
    public static void boot() {
        LocalBooter.boot();
    }

    @Before
    public void start() throws Exception {
        eventRepository = store.events();
        // The importer writes to the same event repository that count() queries.
        importer = new Importer(new TestToolRepository(), new TestRunsRepositoryImpl(eventRepository));
        specification = ActiveTestSpecification.newInstance("Configuration/Projects/demo/login");
        specification.setTestToolName("Cucumber");
        // A fresh temporary folder, so only files written by report() are there to import.
        specification.setWorkingDirectory(folder.newFolder("workspace").getPath());
    }

    @Test
    public void importsEachResultOfTheWorkingDirectoryOnceAsARunOfItsOwn() throws Exception {
        report("monday.json", 1400000000000L);
        report("tuesday.json", 1400086400000L);

        importAll();
        // One QUALIFICATION_COMPUTED event per imported file.
        assertEquals(2, count(Event.QUALIFICATION_COMPUTED));

        report("wednesday.json", 1400172800000L);
        importAll();
        // The second of these imports finds nothing new, so the counts are 3, not 4.
        importAll();
        assertEquals(3, count(Event.IMPORT_STARTED));
        assertEquals(3, count(Event.QUALIFICATION_COMPUTED));
    }

    @Test
    public void runsOneTaskOfASpecificationAtATime() throws Exception {
        ExecutorService executorService = Executors.newCachedThreadPool();
        // A cached pool, so the blocking task does not hold up other work submitted to the pool.
        TestSpecificationExecutor executor = new TestSpecificationExecutor(executorService, importer, eventRepository, new TestExecutionStateHolder(new TestRunsRepositoryImpl(eventRepository)));
        final CountDownLatch release = new CountDownLatch(1);
        // The task blocks on the latch until the finally block, keeping the specification busy.
        executor.submit(specification.getName(), new Callable<String>() {
            @Override
            public String call() throws Exception {
                release.await();
                return null;
            }
        });
        try {
            executor.importAllAvailableResults(specification);
            fail();
        } catch (ExecutableAlreadyRunningException expected) {
        } finally {
            // Releasing the latch lets the blocked task end, so the pool can shut down.
            release.countDown();
            executorService.shutdown();
        }
    }

    private void report(String name, long lastModified) throws Exception {
        File report = new File(specification.getWorkingDirectory(), name);
        Files.write(Resources.toByteArray(Resources.getResource("results/cucumber/cucumber.json")), report);
        // Set after writing, since the write itself changes the modification time.
        report.setLastModified(lastModified);
    }

    private void importAll() throws Exception {
        // A new executor for each call. awaitTermination waits up to a minute for the import to
        // finish before anything is counted.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        new TestSpecificationExecutor(executorService, importer, eventRepository, new TestExecutionStateHolder(new TestRunsRepositoryImpl(eventRepository))).importAllAvailableResults(specification);
        executorService.shutdown();
        executorService.awaitTermination(1, TimeUnit.MINUTES);
    }

    private int count(String type) {
        // Refreshes before querying, because events written by the import are counted right after
        // it.
        eventRepository.refreshIndex();
        return eventRepository.query(FilterBuilders.typeFilter(type)).size();
    }
}
