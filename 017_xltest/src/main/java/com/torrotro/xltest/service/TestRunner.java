/*
 * Starts test runs as tasks on the task engine and reports their state. A run is saved through
 * TestRuns, turned into a block plan, wrapped in a task specification that carries a state
 * listener, then registered and executed, with its task id kept in a map keyed by run id. getState
 * and isRunning ask the engine for the task's state, and fall back to the saved run when no task
 * id is known or the engine no longer has the task. The inner listener reacts to task state
 * changes: executed tasks finish the run and are archived, aborted tasks finish the run and are
 * cancelled, and failed tasks have their failed current steps skipped and are executed again.
 */
package com.torrotro.xltest.service;

import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockBuilder;
import com.torrotro.deployit.engine.tasker.IEngine;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskNotFoundException;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.domain.TestRunId;
import com.torrotro.xltest.repository.TestRuns;

import java.net.URI;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings({"unchecked"})
public class TestRunner implements TestRunStatusProvider {
    private static final Logger LOG = LoggerFactory.getLogger(TestRunner.class);

    private final TestRuns testRuns;

    private IEngine taskExecutionEngine;

    // Written by run and by the listener when a run finishes, and read by getState and abort, so a
    // concurrent map is used.
    private Map<TestRunId, String> runIdToTaskId = new ConcurrentHashMap<>();

    @Autowired
    public TestRunner(TestRuns testRuns, IEngine taskExecutionEngine) {
        this.testRuns = testRuns;
        this.taskExecutionEngine = taskExecutionEngine;
    }

    // Saves the run against the event URI before starting it, so getState's fallback through
    // TestRuns can find it, and returns the same instance it was given.
    public TestRun run(TestRun testRun, URI eventUri) {
        testRuns.addRunOfTestSet(testRun, eventUri);
        LOG.info("Starting new test run for test set id {} on url {}", testRun.getTestSetDefinition().getId(), testRun
                .getUri());
        run(testRun);
        return testRun;
    }

    public void run(TestRun testRun) {
        LOG.info("Running job with id " + testRun.getTestRunId() + "; url: " + testRun.getUri());

        BlockBuilder planBuilder = testRun.planWithoutBuilding();
        Block plan = planBuilder.build();
        // The task description is "Test Run " followed by the run id.
        TaskSpecification taskSpecification = new TaskSpecification(String.format("Test Run %s", testRun.getId()), "owner", plan, null, false, false);
        // Added before the task is registered and executed, so the monitor sees the task's state
        // changes from the start.
        taskSpecification.getListeners().add(new ExecutionStateMonitor(testRun));

        String taskId = taskExecutionEngine.register(taskSpecification);
        // Stored before execute, so getState and abort can find the task as soon as it starts.
        runIdToTaskId.put(testRun.getTestRunId(), taskId);
        taskExecutionEngine.execute(taskId);
    }

    @Override
    public boolean isRunning(TestRunId testRunId) {
        TaskExecutionState state = getState(testRunId);
        // True only for non-final states other than UNREGISTERED, so final states such as DONE or
        // CANCELLED give false.
        return !state.isFinal() && state != TaskExecutionState.UNREGISTERED;
    }

    public TaskExecutionState getState(TestRunId testRunId) {
        // Looks up the task by the top-level run id and asks the engine for its live state when it
        // is found.
        String taskId = runIdToTaskId.get(testRunId.getTopLevel());
        if (taskId != null) {
            try {
                Task task = taskExecutionEngine.retrieve(taskId);
                return task.getState();
            } catch (TaskNotFoundException e) {
                LOG.debug("Task not found for " + testRunId);
            }
        }
        // Reached when no task id is known or the engine has no such task; the state is then
        // derived from the saved run: no run gives UNREGISTERED, a finished run gives DONE, and
        // anything else gives CANCELLED.
        TestRun testRun = testRuns.getTestRun(testRunId);
        if (testRun == null) {
            LOG.debug("Task engine state defaults to UNREGISTERED (testRun == null)");
            return TaskExecutionState.UNREGISTERED;
        }
        if (testRun.isFinished()) {
            LOG.debug("Task engine state defaults to DONE (testRun is finished)");
            return TaskExecutionState.DONE;
        } else {
            LOG.debug("Task engine state defaults to CANCELLED (not running, not finished)");
            return TaskExecutionState.CANCELLED;
        }
    }

    // Does nothing when no task id is known, for example after the run has finished and its
    // mapping was removed.
    public void abort(TestRunId testRunId) {
        String taskId = runIdToTaskId.get(testRunId.getTopLevel());
        if (taskId != null) {
            taskExecutionEngine.abort(taskId);
        }
    }

    private Date finishedTime() {
        return new Date();
    }


    // One monitor per run; it holds the run so it can set the run's finished time and save it when
    // the task ends.
    private class ExecutionStateMonitor implements ExecutionStateListener {
        private TestRun testRun;

        public ExecutionStateMonitor(TestRun testRun) {
            this.testRun = testRun;
        }

        public void stepStateChanged(StepExecutionStateEvent stepExecutionStateEvent) {
        }

        /**
         * Only EXECUTED, ABORTED and FAILED states are acted on; every other state change is
         * ignored.
         */
        public void taskStateChanged(TaskExecutionStateEvent taskExecutionStateEvent) {
            TaskWithSteps task = taskExecutionStateEvent.task();

            if (canBeArchived(taskExecutionStateEvent.currentState())) {
                // The run gets its finished time and is saved before the task is archived.
                finishTestRun();
                taskExecutionEngine.archive(task.getId());
            } else if (isAborted(taskExecutionStateEvent.currentState())){
                finishTestRun();
                taskExecutionEngine.cancel(task.getId());
            } else if (notRunningAndNeedsToBeResumed(taskExecutionStateEvent.currentState())) {
                LOG.info("Task might have to be resumed (depends on time out or not)");
                markFailedStepsAsSkipped(task);
                LOG.info("Task has not timed out, so we start executing it again");
                taskExecutionEngine.execute(task.getId());
            }
        }

        private boolean isAborted(TaskExecutionState taskExecutionState) {
            return taskExecutionState == TaskExecutionState.ABORTED;
        }

        /**
         * Removes the run's task mapping, sets the finished time to now and saves the run through
         * TestRuns.
         */
        private void finishTestRun() {
            runIdToTaskId.remove(testRun.getId());
            testRun.setFinishedTime(finishedTime());

            LOG.info("Update test run after execution: with stores " + testRun.getUsedStores());
            testRuns.updateTestRun(testRun);
        }

        private boolean canBeArchived(TaskExecutionState taskExecutionState) {
            return taskExecutionState == TaskExecutionState.EXECUTED;
        }

        private boolean notRunningAndNeedsToBeResumed(TaskExecutionState taskExecutionState) {
            return taskExecutionState == TaskExecutionState.FAILED;
        }

        /**
         * The first loop only logs every step. The second skips each current step that is in
         * FAILED state, one at a time; for example, with current steps 3 and 4 where only 4
         * failed, it calls skipSteps with just [4].
         */
        private void markFailedStepsAsSkipped(TaskWithSteps task) {
            for (StepState stepState : task.getSteps()) {
                LOG.debug("Found step state {} -> {}", stepState, stepState.getState());
            }
            for (Integer stepNr : task.getCurrentStepNrs()) {
                StepState stepState = task.getStep(stepNr);
                LOG.debug("Found current step state {} in state {}", stepState, stepState.getState());
                if (stepState.getState() == StepExecutionState.FAILED) {
                    taskExecutionEngine.skipSteps(task.getId(), Lists.newArrayList(stepNr));
                }
            }
        }
    }
}
