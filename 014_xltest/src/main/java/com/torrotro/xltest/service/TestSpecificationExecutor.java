package com.torrotro.xltest.service;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.AlreadyImportedException;
import com.torrotro.xltest.domain.CannotRewriteHistoryException;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Runs the tasks of test specifications on the executor service, one task per specification at a
 * time.
 */
@Service
public class TestSpecificationExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(TestSpecificationExecutor.class);

    private final ExecutorService executorService;
    private final Importer importer;
    private final EventRepository eventRepository;
    private final Map<String, Future<String>> tasks = new HashMap<String, Future<String>>();

    @Autowired
    public TestSpecificationExecutor(ExecutorService executorService, Importer importer, EventRepository eventRepository) {
        this.executorService = executorService;
        this.importer = importer;
        this.eventRepository = eventRepository;
    }

    /**
     * Imports, as a task, every result in the specification's working directory that is newer than
     * its latest import, each as a run of its own. Returns the task id.
     */
    public UUID importAllAvailableResults(final ActiveTestSpecification testSpecification) throws ExecutableAlreadyRunningException {
        return submit(testSpecification.getName(), new Callable<String>() {
            @Override
            public String call() throws Exception {
                OverthereFile workingDirectory = testSpecification.getRemotePath();
                try {
                    importer.importAllResults(testSpecification, workingDirectory, new EventHandler() {
                        @Override
                        public void onReceive(Event event) throws Exception {
                            checkNewEventIsModifiedAfterLatestExistingEvent(event, eventRepository.fetchLatest(event.getTestSpecification(), Event.IMPORT_STARTED));
                            eventRepository.insert(event, true);
                        }
                    });
                } finally {
                    workingDirectory.getConnection().close();
                }
                return testSpecification.getName();
            }
        });
    }

    /**
     * Starts the task unless a task of the same test specification is still running.
     */
    protected synchronized UUID submit(final String testSpecificationName, final Callable<String> task) throws ExecutableAlreadyRunningException {
        Future<String> running = tasks.get(testSpecificationName);
        if (running != null && !running.isDone()) {
            throw new ExecutableAlreadyRunningException(String.format("Test specification %s is already running", testSpecificationName));
        }
        final UUID taskId = UUID.randomUUID();
        tasks.put(testSpecificationName, executorService.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    return task.call();
                } catch (Exception e) {
                    LOG.warn("Task {} of test specification {} failed: {}", taskId, testSpecificationName, e.getMessage());
                    throw e;
                }
            }
        }));
        return taskId;
    }

    /**
     * Only an importStarted event is checked: its results must be newer than those of the latest
     * import. Older ones cannot rewrite history; equally old ones were imported already.
     */
    public static void checkNewEventIsModifiedAfterLatestExistingEvent(Event event, Event latestImportStartedEvent) throws CannotRewriteHistoryException, AlreadyImportedException {
        if (latestImportStartedEvent == null || !Event.IMPORT_STARTED.equals(event.getType())) {
            return;
        }
        if (event.getLastModified() < latestImportStartedEvent.getLastModified()) {
            throw new CannotRewriteHistoryException(event, latestImportStartedEvent);
        }
        if (event.getLastModified() == latestImportStartedEvent.getLastModified()) {
            throw new AlreadyImportedException(latestImportStartedEvent, event);
        }
    }
}
