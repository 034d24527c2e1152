package com.torrotro.xltest.service;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.AlreadyImportedException;
import com.torrotro.xltest.domain.CannotRewriteHistoryException;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.Executable;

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
    private final TestExecutionStateHolder testExecutionStateHolder;
    private final Map<String, Future<String>> tasks = new HashMap<String, Future<String>>();

    @Autowired
    public TestSpecificationExecutor(ExecutorService executorService, Importer importer, EventRepository eventRepository, TestExecutionStateHolder testExecutionStateHolder) {
        this.executorService = executorService;
        this.importer = importer;
        this.eventRepository = eventRepository;
        this.testExecutionStateHolder = testExecutionStateHolder;
    }

    /**
     * Runs the executable as a task unless a task of it is still running; its events go to the
     * event store and to the state of the run. Returns the task id, which is the run id.
     */
    public synchronized UUID execute(final Executable executable, final Map<String, Object> parameters) throws ExecutableAlreadyRunningException {
        checkNotRunning(executable.getName());
        final UUID testRunId = UUID.randomUUID();
        testExecutionStateHolder.start(executable.getName(), testRunId).setTask(submit(executable.getName(), testRunId, new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    executable.execute(testRunId, parameters, new EventHandler() {
                        @Override
                        public void onReceive(Event event) throws Exception {
                            store(event);
                            testExecutionStateHolder.update(event);
                        }
                    });
                } finally {
                    testExecutionStateHolder.finish(testRunId);
                }
                return executable.getName();
            }
        }));
        return testRunId;
    }

    /**
     * Cancels the running task of the executable, if any, and runs it.
     */
    public synchronized UUID forceExecute(Executable executable, Map<String, Object> parameters) throws ExecutableAlreadyRunningException {
        cancel(executable.getName());
        return execute(executable, parameters);
    }

    /**
     * Interrupts the task of the test specification; its run is forgotten.
     */
    public synchronized void cancel(String testSpecificationName) {
        Future<String> task = tasks.remove(testSpecificationName);
        if (task != null) {
            task.cancel(true);
        }
        testExecutionStateHolder.remove(testSpecificationName);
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
                            store(event);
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
        final UUID taskId = UUID.randomUUID();
        submit(testSpecificationName, taskId, task);
        return taskId;
    }

    private synchronized Future<String> submit(final String testSpecificationName, final UUID taskId, final Callable<String> task) throws ExecutableAlreadyRunningException {
        checkNotRunning(testSpecificationName);
        Future<String> future = executorService.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    return task.call();
                } catch (Exception e) {
                    LOG.warn("Task {} of test specification {} failed: {}", taskId, testSpecificationName, e.getMessage());
                    throw e;
                }
            }
        });
        tasks.put(testSpecificationName, future);
        return future;
    }

    private void checkNotRunning(String testSpecificationName) throws ExecutableAlreadyRunningException {
        Future<String> running = tasks.get(testSpecificationName);
        if (running != null && !running.isDone()) {
            throw new ExecutableAlreadyRunningException(String.format("Test specification %s is already running", testSpecificationName));
        }
    }

    private void store(Event event) throws CannotRewriteHistoryException, AlreadyImportedException {
        checkNewEventIsModifiedAfterLatestExistingEvent(event, eventRepository.fetchLatest(event.getTestSpecification(), Event.IMPORT_STARTED));
        eventRepository.insert(event, true);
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
