/*
 * Runs a test set as a parameterised Jenkins job and reports its progress as events. getSteps
 * returns a single JenkinsExecutionStep. Its execute method builds the job parameters from this
 * run's and the test set's properties plus a per-child URL. It then waits for room in the queue
 * and schedules the job under a lock shared by all instances. waitForJobToFinish finds the build
 * by that URL, polls its result until it finishes or times out, and sends "started" and "finished"
 * events. If the thread is interrupted while waiting, the queued item is cancelled or the build is
 * stopped before the interrupt is rethrown.
 */
package com.torrotro.xltest.jenkins;

import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.domain.TestRunId;
import com.torrotro.xltest.domain.TestSetDefinition;
import com.torrotro.xltest.plan.TestPlan;
import com.torrotro.xltest.repository.EventNotifier;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Metadata(root = Metadata.ConfigurationItemRoot.APPLICATIONS, virtual = true, description = "Jenkins Test run base type")
public class JenkinsTestRun extends TestRun {

    private static final Logger LOG = LoggerFactory.getLogger(JenkinsTestRun.class.getName());

    /**
     * Static, so within the JVM only one run at a time checks the queue size and schedules.
     * Without it, two runs could both see room and overfill the queue.
     */
    private static final Object SCHEDULE_LOCK = new Object();

    /**
     * Milliseconds: MINUTE is 60000 and ONE_HOUR is 3600000, the default job timeout.
     */
    public static final int MINUTE = 1000 * 60;
    public static final int ONE_HOUR = MINUTE * 60;



    public static final String SUCCESS = "SUCCESS";

    @Property
    private String jenkinsUri;

    @Property
    private String jobName;

    /**
     * A value of 0 or less turns off the queue-size check.
     */
    @Property
    private int maxQueueSize;

    /**
     * Chooses how the test plan's command line is rendered for the job.
     */
    @Property(hidden = true, defaultValue = "UNIX", description = "target operating system")
    private OperatingSystemFamily targetOsType;

    @Autowired
    private transient EventNotifier eventNotifier;

    /**
     * Per-instance counter that gives each executed step the child ids 0, 1, 2 and so on.
     */
    private transient long testChildRunId = 0;

    @Override
    protected List<StepState> getSteps(TestPlan testPlan) {


        List<StepState> steps = Lists.newArrayList();
        StepState step = new TaskStep(new JenkinsExecutionStep(testPlan));
        steps.add(step);
        return steps;
    }

	/**
	 * Copies every non-null property of this run under its property name. It runs before the test
	 * set pass, so the test set can override these values.
	 */
	private void updateParameterMapWithTestRunProperties(Map<String, Object> parameters) {
		for (PropertyDescriptor pd : getType().getDescriptor().getPropertyDescriptors()) {
			Object value = pd.get(this);
			if(value != null) {
				parameters.put(pd.getName(), value);
			}
		}
	}

	// Only non-empty string values of the test set override a value already taken from the test run
	private void updateParameterMapWithTestSetDefinitionProperties(TestSetDefinition testSetDefinition, Map<String, Object> parameters) {
		for (PropertyDescriptor pd : testSetDefinition.getType().getDescriptor().getPropertyDescriptors()) {
			Object value = pd.get(testSetDefinition);
			if(value != null) {
				if (parameters.get(pd.getName()) != null) {
					if (value instanceof String && !value.equals("")) {
						parameters.put(pd.getName(), value);
						continue;
					}
					if (value != null) {
						LOG.error("jdoe: already had value for property: " + pd.getName() + " old val: " + parameters.get(pd.getName()) + " new val: " + value + " its type: " + value.getClass().getName());
					}
					continue;
				}

				// A key not yet present takes the test set's value whatever its type.
				parameters.put(pd.getName(), value);
			}
		}
	}

    /**
     * Polls every 2 seconds while the queue holds numberOfItems or more. A limit of 0 or less
     * means no limit.
     */
    private void ensureJobQueueDoesNotExceed(int numberOfItems) throws Exception {
        if (numberOfItems <= 0) {
            return;
        }
        JenkinsQueueInspector inspector = newQueueInspector();
        // Each check can itself make up to 1200 HTTP attempts inside the inspector.
        while(inspector.inspectNumberOfJobsInBuildQueue() >= numberOfItems) {
            sleepOnIt();
            // sleepOnIt only re-sets the interrupt flag; this turns it into an exception and also
            // clears the flag.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
        }
    }

    /**
     * Blocks until the build that carries xlTestUrl has a result or passes its deadline, sending a
     * "started" event and then one "finished" event with reason "timeout", "success" or the
     * lower-cased Jenkins result.
     */
    private void waitForJobToFinish(TestRunId subRunId, TestSetDefinition testSet, String xlTestUrl) throws Exception {
        int timeout = testSet.getTimeout();
        Number buildNumber = null;

        JenkinsQueueInspector queueInspector = newQueueInspector();
        LOG.info("Job {} for run {} is waiting in the build queue", jobName, xlTestUrl);
        try {
            NumberSlavePair buildNumberSlavePair = queueInspector.waitForNumberForBuildWithXlTestUrl(jobName, xlTestUrl);
            if (buildNumberSlavePair == null) {
                LOG.error("Jenkins Queue Inspector gave up. No clue what to do here");
                throw new IllegalStateException("No build number found for job " + jobName + " and run " + xlTestUrl);
            }
            buildNumber = buildNumberSlavePair.getNumber();
            String slave = buildNumberSlavePair.getSlave();
            // The timeout is in minutes; for example, 15 gives 900000 ms. A value of 0 or less
            // means one hour.
            long timeoutTime = System.currentTimeMillis() + (timeout > 0 ? timeout * MINUTE : ONE_HOUR);

            if (LOG.isInfoEnabled()) {
                LOG.info("Job {} for run {} with time out {} should finish before {}", jobName, xlTestUrl, timeout, new Date(timeoutTime));
            }
            Event startedEvent = makeJobEvent(subRunId, "started", testSet, slave, buildNumber);
            // The "started" event's _ts value is carried into the "finished" event as its start
            // moment.
            Number startMoment = (Number) startedEvent.get("_ts");
            sendEvent(startedEvent);


            String buildResult = null;
            // A non-200 reply also yields null, so HTTP errors are simply polled again until the
            // deadline.
            while (((buildResult = queueInspector.buildResult(jobName, buildNumber)) == null) && !timedOut(timeoutTime)) {
                sleepOnIt();
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            }
            // Checked again rather than testing the result for null, so a result that arrives just
            // after the deadline is still reported as a timeout and the build is stopped.
            if (timedOut(timeoutTime)) {
                LOG.info("Job {} for run {} with time out {} just timed out", jobName, xlTestUrl, timeout);

                queueInspector.stopBuild(jobName, buildNumber);

                sendEvent(makeJobEvent(subRunId, "finished", "timeout", testSet, startMoment, slave, buildNumber));

            } else if (SUCCESS.equals(buildResult)) {
                sendEvent(makeJobEvent(subRunId, "finished", "success", testSet, startMoment, slave, buildNumber));
                LOG.info("Job {} for run {} did finish successfully", jobName, xlTestUrl);
            } else {
                LOG.info("Job {} for run {} did not finish successfully", jobName, xlTestUrl);
                // Other results are lower-cased; for example, FAILURE gives reason "failure".
                sendEvent(makeJobEvent(subRunId, "finished", buildResult == null ? "NULL" : buildResult.toLowerCase(), testSet, startMoment, slave, buildNumber));
            }
        } catch (InterruptedException ie) {
            // buildNumber is still null if the interrupt came before the build was found.
            // Rethrowing after cleanup makes the step fail.
            cancelJobOnJenkins(xlTestUrl, buildNumber, queueInspector);
            throw ie;
        }
    }

	/**
	 * First tries to remove the item from the queue. If it is not queued or the cancel is refused,
	 * it finds the build number (which may wait up to 30 minutes) and stops the build. Errors are
	 * only logged, so the caller's own exception is the one that propagates.
	 */
	private void cancelJobOnJenkins(String xlTestUrl, Number buildNumber, JenkinsQueueInspector queueInspector) {
		Number queueId = null;
		try {
            queueId = queueInspector.getQueueIdForBuildWithXlTestUrl(xlTestUrl);
            if (queueId != null && queueInspector.cancelQueuedBuild(queueId)) {
                return;
            }
        } catch (Exception e) {
            LOG.error("Unable to remove build {} from queue", queueId, e);
        }

        try {
            if (buildNumber == null) {
                buildNumber = queueInspector.waitForNumberForBuildWithXlTestUrl(jobName, xlTestUrl).getNumber();
            }
            if (buildNumber != null) {
                queueInspector.stopBuild(jobName, buildNumber);


            }
        } catch (Exception e) {
            LOG.error("Unable to stop build {}/{}", jobName, buildNumber, e);
        }
    }

    private void sendEvent(Event event) {
        // Events are addressed to this run's name; the child id travels inside the event as
        // subRunId.
        eventNotifier.notify(new TestRunId(getName()), event);
    }

    private Event makeJobEvent(TestRunId subRunId, String status, String reason, TestSetDefinition testSet, Number startMoment, String slave, Number buildNumber) {
        // Fixed keys go in first, then this run's properties, then the test set's. A later put
        // replaces an earlier key with the same name. Numbers and Booleans keep their type; other
        // values become strings.
        Map<String, Object> props = new TreeMap<>();
        props.put("type", "jobStatus");
        props.put("status", status);
        props.put("subRunId", subRunId.toString());
        props.put("run_id", getName());
        props.put("buildNumber", buildNumber.toString());
        if (slave != null) {
            props.put("slave", slave);
        }
        if (reason != null) {
            props.put("reason", reason);
        }
        if (startMoment != null) {
            props.put("started", startMoment);
        }

        for (PropertyDescriptor descriptor : getType().getDescriptor().getPropertyDescriptors()) {
            Object property = getProperty(descriptor.getName());
            if (property instanceof Number || property instanceof Boolean) {
                props.put(descriptor.getName(), property);
            } else if (property != null) {
                props.put(descriptor.getName(), property.toString());
            }
        }
        for (PropertyDescriptor descriptor : testSet.getType().getDescriptor().getPropertyDescriptors()) {
            Object property = testSet.getProperty(descriptor.getName());
            if (property instanceof Number || property instanceof Boolean) {
                props.put(descriptor.getName(), property);
            } else if (property != null) {
                props.put(descriptor.getName(), property.toString());
            }
        }
        return new Event(props);
    }

    private Event makeJobEvent(TestRunId subRunId, String status, TestSetDefinition testSet, String slave, Number buildNumber) {
        // The "started" form has no reason and no start moment.
        return makeJobEvent(subRunId, status, null, testSet, null, slave, buildNumber);
    }

    private boolean timedOut(long timeoutTime) {
        return System.currentTimeMillis() > timeoutTime;
    }

    /**
     * The URL is parsed on every call; a malformed jenkinsUri becomes an unchecked exception.
     */
    private JenkinsJobScheduler newJobScheduler() {
        try {
            return new JenkinsJobScheduler(new URL(jenkinsUri));
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid url: " + jenkinsUri, e);
        }
    }

    private JenkinsQueueInspector newQueueInspector() {
        try {
            return new JenkinsQueueInspector(new URL(jenkinsUri));
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid url: " + jenkinsUri, e);
        }
    }

    /**
     * An interrupt cuts the 2 second pause short and the interrupt flag is restored; it is not rethrown.
     */
    private void sleepOnIt() {
        try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * Synchronized so that concurrent steps of one run never get the same child id.
     */
    private synchronized TestRunId generateChildRunId() {
        return new TestRunId(String.valueOf(testChildRunId++));
    }


    private URI getTestRunUrl(URI absolutePath, TestRunId testRunId) {
        // Adds the child id as a last path segment; for example, a base of /runs/r1 and id 3 give
        // /runs/r1/3.
        return UriBuilder.fromUri(absolutePath).path(testRunId.toString()).build();
    }

    /**
     * Inner class, so it reads the enclosing run's fields and uses its helpers directly.
     */
    public class JenkinsExecutionStep implements Step {

        private TestPlan testPlan;

        public JenkinsExecutionStep(TestPlan testPlan) {
            this.testPlan = testPlan;
        }

        @Override
        public int getOrder() {
            return 0;
        }

        @Override
        public String getDescription() {
            return String.format("Executing Test set '%s' on local environment", getTestSetDefinition().getId());
        }

        @Override
        public StepExitCode execute(ExecutionContext executionContext) throws Exception {
            final TestRunId subRunId = generateChildRunId();
            LOG.info("Scheduling Jenkins job for " + getTestRunId());
            Map<String, Object> parameters = new TreeMap<>();




            // Unique per child run. It is passed to Jenkins as the XLTEST_URL parameter and later
            // used to find the queue item and the build.
            URI xlTestUrl = getTestRunUrl(getUri(), subRunId);

            updateParameterMapWithTestRunProperties(parameters);
            updateParameterMapWithTestSetDefinitionProperties(testPlan.getTestSet(), parameters);
            // Put after both property passes, so no property can override the URL or the command
            // line.
            parameters.put(JenkinsQueueInspector.XLTEST_URL, xlTestUrl);
			parameters.put("commandLine", testPlan.getCommandLine().toCommandLine(targetOsType, false));

			// The queue check and the scheduling call happen together under the lock, so no other
			// run can fill the queue between them.
			synchronized (SCHEDULE_LOCK) {
				JenkinsJobScheduler scheduler = newJobScheduler();
				ensureJobQueueDoesNotExceed(maxQueueSize);
				scheduler.scheduleJenkinsJobWithParameters(jobName,
					parameters
				);
			}


            // Waiting happens outside the lock, so other runs can schedule while this one waits.
            waitForJobToFinish(subRunId, testPlan.getTestSet(), xlTestUrl.toString());

            // Returns SUCCESS whatever the build result; the outcome is reported only through the
            // "finished" event.
            return StepExitCode.SUCCESS;
        }
    }
}
