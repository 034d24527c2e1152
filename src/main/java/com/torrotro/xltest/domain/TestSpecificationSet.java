/*
 * Groups test specifications and runs them as one execution. execute reports an executionStarted
 * event for the set's run id, then runs each executable child in list order under a fresh random
 * run id. Each child is bracketed with childStarted and childFinished events, its own events go to
 * the same handler, and the set always ends with executionFinished. getParameters merges the
 * parameter choices of the executable children into one map for the execution request.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Objects;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.xltest.view.ExecutionParameterRequest;

import java.util.ArrayList;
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

@Metadata(
        label = "Test Specification Set",
        description = "A group that aggregates the results of multiple test specifications.",
        root = Metadata.ConfigurationItemRoot.CONFIGURATION,
        versioned = false
)
public class TestSpecificationSet extends BaseTestSpecification implements Executable {

    private static final Logger LOG = LoggerFactory.getLogger(TestSpecificationSet.class);

    /**
     * Defaults to an empty immutable list, so a set with no children only emits its start and
     * finish events.
     */
    @Property(required = false, description = "The list of test specifications this set aggregates.")
    private List<BaseTestSpecification> testSpecifications = Collections.emptyList();

    /**
     * Used to inject dependencies into each child just before it runs.
     */
    @Autowired
    private transient AutowireCapableBeanFactory beanFactory;

    @Override
    public boolean isExecutable() {
        return true;
    }

    @Override
    public void execute(final UUID testRunId, Map<String, Object> parameters, final EventHandler eventHandler) {
        try {
            eventHandler.onReceive(parentStartEvent(testRunId));
            for (BaseTestSpecification baseTestSpecification : testSpecifications) {
                // Children that are not Executable are skipped without any events.
                if (baseTestSpecification instanceof Executable) {
                    Executable executable = ((Executable) baseTestSpecification);
                    beanFactory.autowireBean(executable);
                    // The child runs under its own id, while childStarted and childFinished are
                    // filed under the parent id and carry the child id as a property.
                    final UUID childRunId = UUID.randomUUID();
                    eventHandler.onReceive(childStartEvent(testRunId, childRunId));
                    executable.execute(childRunId, parameters, new EventHandler() {
                        @Override
                        public void onReceive(final Event event) throws Exception {
                            eventHandler.onReceive(event);
                        }
                    });
                    // Only reached when the child returns normally; a failing child stops the
                    // loop, and its exception is wrapped in a RuntimeException.
                    eventHandler.onReceive(childFinishedEvent(testRunId, childRunId));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // The parent finish event is sent even after a failure; if sending it fails, the error
            // is only logged, so the original exception still propagates.
            try {
                eventHandler.onReceive(parentFinishedEvent(testRunId));
            } catch (Exception e) {
                LOG.error("Unable to handle finish event", e);
            }
        }
    }

    @Override
    public boolean updateExecutionProperties(String commandLine, Host host) {
        // Always false for a set.
        return false;
    }

    @Override
    public ExecutionParameterRequest toExecutionParameterRequest() {
        // Carries the merged child parameters built by getParameters.
        return new ExecutionParameterRequest("super", "super", getParameters());
    }

    /**
     * For example, children with env {dev} and with env {test}, host {h} merge to env {dev, test},
     * host {h}.
     */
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
            // The first child's set for a key is stored as is, so later children add into that
            // same set object.
            if (parameters.containsKey(paramEntry.getKey())) {
                parameters.get(paramEntry.getKey()).addAll(paramEntry.getValue());
            } else {
                parameters.put(paramEntry.getKey(), paramEntry.getValue());
            }
        }
    }

    private Event childFinishedEvent(UUID testRunId, UUID childRunId) {
        return new Event(testRunId, "childFinished", Event.props("childRunId", childRunId.toString(), "testSpecification", getName()));
    }

    private Event childStartEvent(UUID testRunId, UUID childRunId) {
        return new Event(testRunId, "childStarted", Event.props("childRunId", childRunId.toString(), "testSpecification", getName()));
    }

    private Event parentFinishedEvent(UUID testRunId) {
        return new Event(testRunId, "executionFinished", Event.props("testSpecification", getName()));
    }

    private Event parentStartEvent(UUID testRunId) {
        return new Event(testRunId, "executionStarted", Event.props("testSpecification", getName()));
    }

    public List<BaseTestSpecification> getTestSpecifications() {
        return testSpecifications;
    }

    /**
     * Uses the same executable filter as execute and returns a new list in child order.
     */
    public List<Executable> getExecutableSpecifications() {
        List<Executable> executables = new ArrayList<Executable>();
        for (BaseTestSpecification child : testSpecifications) {
            if (child instanceof Executable) {
                executables.add((Executable) child);
            }
        }
        return executables;
    }

    public void setTestSpecifications(List<BaseTestSpecification> testSpecifications) {
        this.testSpecifications = testSpecifications;
    }

    public static TestSpecificationSet newInstance(String id) {
        // Creates the item through the type descriptor registered under the xlt prefix.
        return (TestSpecificationSet) Type.valueOf("xlt", TestSpecificationSet.class.getSimpleName()).getDescriptor().newInstance(id);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("name", getName())
                .add("title", getTitle())
                .add("testSpecifications", testSpecifications)
                .add("beanFactory", beanFactory)
                .toString();
    }
}
