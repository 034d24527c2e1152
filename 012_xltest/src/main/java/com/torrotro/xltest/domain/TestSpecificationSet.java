/*
 * Runs a group of child test specifications as one run and reports a combined pass or fail result.
 * execute first sends a start event under the parent run id. For each executable child it
 * autowires the child, gives it a fresh run id and wraps its run in child-started and
 * child-finished events. The child's events pass through a wrapper that forwards them and feeds a
 * qualifier. After the last child the combined result is sent, and an execution-finished event is
 * sent last even when something fails. getParameters separately merges the parameter sets of all
 * executable children.
 */
package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.xltest.view.ExecutionParameterRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import static com.torrotro.xltest.domain.Event.*;

@Metadata(description = "Grouping construct for test specification",
        root = Metadata.ConfigurationItemRoot.CONFIGURATION)
public class TestSpecificationSet extends BaseTestSpecification implements Executable {

    private static final Logger LOG = LoggerFactory.getLogger(TestSpecificationSet.class);
    /**
     * Defaults to an empty list, so a set with no children sends only its own start, qualification
     * and finish events.
     */
    @Property
    private List<BaseTestSpecification> testSpecifications = Collections.emptyList();

    @Property(description = "The report used to determine the outcome of a test run (success/fail)", required = false)
    private Qualification qualification;

    @Override
    public boolean isExecutable() {
        return true;
    }

    @Autowired
    private transient AutowireCapableBeanFactory beanFactory;

    @Override
    public void execute(final UUID testRunId, final Map<String, String> parameters, final EventHandler eventHandler) {
        try {
            eventHandler.onReceive(parentStartEvent(testRunId));
            final Qualifier qualifier = new CompositeExecutionQualifier(testRunId);

            for (BaseTestSpecification baseTestSpecification : testSpecifications) {
                // Children that are not Executable are skipped and produce no events.
                if (baseTestSpecification instanceof Executable) {
                    Executable executable = (Executable) baseTestSpecification;
                    beanFactory.autowireBean(executable);
                    final UUID childRunId = UUID.randomUUID();
                    eventHandler.onReceive(childStartEvent(testRunId, childRunId));
                    // The child reports under its own run id, and only the surrounding child
                    // events link that id to the parent run.
                    executable.execute(childRunId, parameters, new EventHandler() {
                        public void onReceive(Event event) throws Exception {
                            // Forwarding comes first, so if the outer handler throws, the
                            // qualifier is not updated with that event.
                            eventHandler.onReceive(event);
                            qualifier.update(event);
                        }
                    });
                    eventHandler.onReceive(childFinishedEvent(testRunId, childRunId));

                }
            }
            // Copies the run id, type, timestamp and result from the qualifier's event and adds
            // this set's name; it is sent before the finished event.
            eventHandler.onReceive(new Event(qualifier.getEvent(), props(TEST_SPECIFICATION, getName())));
        } catch (Exception e) {
            // Checked exceptions from handlers or children are wrapped here, and the finally block
            // still sends the finished event before the exception propagates.
            throw new RuntimeException(e);
        } finally {
            try {
                eventHandler.onReceive(parentFinishedEvent(testRunId));
            } catch (Exception e) {
                // The error is logged rather than thrown, so it does not replace an exception
                // already leaving the try block.
                LOG.error("Unable to handle finish event", e);
            }
        }
    }

    @Override
    public boolean updateExecutionProperties(String commandLine, Host host) {
        return false;
    }

    @Override
    public ExecutionParameterRequest toExecutionParameterRequest() {
        return new ExecutionParameterRequest("super", "super", getParameters());
    }

    public Map<String, Set<String>> getParameters() {
        Map<String, Set<String>> parameters = new HashMap<String, Set<String>>();
        for (BaseTestSpecification eachChildTestSpec : getTestSpecifications()) {

            if (eachChildTestSpec instanceof Executable) {
                ExecutionParameterRequest executionParameterRequest = ((Executable) eachChildTestSpec).toExecutionParameterRequest();
                mergeParameters(parameters, executionParameterRequest.getParameters());

            }
        }
        return parameters;
    }

    private void mergeParameters(Map<String, Set<String>> parameters, Map<String, Set<String>> testSpecificationParameters) {
        for (Map.Entry<String, Set<String>> paramEntry : testSpecificationParameters.entrySet()) {
            if (parameters.containsKey(paramEntry.getKey())) {
                // The first child's set is stored as it is, so later children's values are added
                // into that same set object; e.g. {env:[dev]} then {env:[test]} gives env:[dev,
                // test].
                parameters.get(paramEntry.getKey()).addAll(paramEntry.getValue());
            } else {
                parameters.put(paramEntry.getKey(), paramEntry.getValue());
            }
        }
    }

    private Event childFinishedEvent(UUID testRunId, UUID childRunId) {
        return new Event(testRunId, CHILD_FINISHED, props(CHILD_RUN_ID, childRunId.toString(), TEST_SPECIFICATION, getName()));
    }

    private Event childStartEvent(UUID testRunId, UUID childRunId) {
        return new Event(testRunId, CHILD_STARTED, props(CHILD_RUN_ID, childRunId.toString(), TEST_SPECIFICATION, getName()));
    }

    private Event parentFinishedEvent(UUID testRunId) {
        return new Event(testRunId, EXECUTION_FINISHED, props(TEST_SPECIFICATION, getName()));
    }

    private Event parentStartEvent(UUID testRunId) {
        return new Event(testRunId, EXECUTION_STARTED, props(TEST_SPECIFICATION, getName()));
    }

    private static class CompositeExecutionQualifier implements Qualifier {

        private final UUID testRunId;
        /**
         * Starts true, so a set whose children report no qualification counts as passed.
         */
        Boolean qualification = true;

        public CompositeExecutionQualifier(UUID testRunId) {
            this.testRunId = testRunId;
        }

        @Override
        public void update(final Event event) {
            // Once the value is false, later events are ignored, so the result is the AND of all
            // reported qualifications; e.g. true, false, true gives false.
            if (qualification && QUALIFICATION_COMPUTED.equals(event.getType())) {
                qualification = qualification && (Boolean) event.get(QUALIFICATION);
            }
        }

        @Override
        public Boolean getQualificationResult() {
            return qualification;
        }

        @Override
        public Event getEvent() {
            // Builds a fresh event on each call, with the current timestamp and the parent run id.
            return new Event(testRunId, QUALIFICATION_COMPUTED, props(QUALIFICATION, qualification));
        }
    }

    public List<BaseTestSpecification> getTestSpecifications() {
        return testSpecifications;
    }

    public void setTestSpecifications(List<BaseTestSpecification> testSpecifications) {
        this.testSpecifications = testSpecifications;
    }

    @Override
    public Qualification getQualification() {
        return qualification;
    }

    @Override
    public void setQualification(Qualification qualification) {
        this.qualification = qualification;
    }
}
