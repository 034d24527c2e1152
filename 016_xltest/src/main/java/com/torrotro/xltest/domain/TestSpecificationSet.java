/*
 * Runs a group of child test specifications as one test run and reports a combined pass/fail
 * outcome. execute sends an executionStarted event, then runs each Executable child under its own
 * random run id, wrapping each child run in childStarted and childFinished events. It passes every
 * child event both to the caller's handler and to a qualifier shared by all children. When all
 * children have run, it sends the combined qualificationComputed event, and its finally block
 * sends executionFinished. getParameters merges the execution parameters of all Executable
 * children into one map keyed by parameter name.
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

import static com.torrotro.xltest.domain.Event.props;

@Metadata(description = "Grouping construct for test specification", root = Metadata.ConfigurationItemRoot.CONFIGURATION)
public class TestSpecificationSet extends BaseTestSpecification implements Executable {
    private static final Logger LOG = LoggerFactory.getLogger(TestSpecificationSet.class);

    /**
     * Starts as an immutable empty list, so with no children set, execute only sends the start,
     * outcome and finish events and getParameters returns an empty map.
     */
    @Property
    private List<BaseTestSpecification> testSpecifications = Collections.emptyList();

    @Property(description = "The report used to determine the outcome of a test run (success/fail)", required = false)
    private Qualification qualification;

    /**
     * Not serialized; execute uses it to inject dependencies into each child just before that
     * child runs.
     */
    @Autowired
    private transient AutowireCapableBeanFactory beanFactory;

    @Override
    public boolean isExecutable(){
        return true;
    }

    @Override
    public void execute(final UUID testRunId, Map<String, Object> parameters, final EventHandler eventHandler) {
        try {
            eventHandler.onReceive(parentStartEvent(testRunId));

            // One qualifier per run, shared by every child's wrapper handler, so it collects the
            // results of all children in order.
            final Qualifier qualifier = new CompositeExecutionQualifier(testRunId);
            for (BaseTestSpecification baseTestSpecification : testSpecifications) {
                if (baseTestSpecification instanceof Executable) {
                    Executable executable = (Executable) baseTestSpecification;
                    beanFactory.autowireBean(executable);
                    // A fresh id per child keeps each child's own events apart from the parent's
                    // testRunId.
                    UUID childRunId = UUID.randomUUID();
                    eventHandler.onReceive(childStartEvent(testRunId, childRunId));
                    executable.execute(
                            childRunId,
                            parameters,
                            new EventHandler() {
                                @Override public void onReceive(Event event) throws Exception {
                                    eventHandler.onReceive(event);
                                    qualifier.update(event);
                                }
                            });
                    // Sent only after the child's execute returns normally; if the child throws,
                    // control goes to the catch block instead.
                    eventHandler.onReceive(childFinishedEvent(testRunId, childRunId));
                }
            }
            // Built from the qualifier's qualificationComputed event plus a testSpecification
            // property holding this set's name.
            eventHandler.onReceive(new Event(qualifier.getEvent(),
                    props("testSpecification", getName())));
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // executionFinished is sent on success and on failure alike; an error while sending it
            // is only logged, so it cannot replace an exception already being thrown.
            try {
                eventHandler.onReceive(parentFinishedEvent(testRunId));
            } catch (Exception e) {
                LOG.error("Unable to handle finish event", e);
            }
        }

    }

    @Override
    public boolean updateExecutionProperties(String commandLine, Host hostId) {
        return false;
    }

    @Override
    public ExecutionParameterRequest toExecutionParameterRequest(){
        return new ExecutionParameterRequest("super", "super", getParameters());
    }
    /**
     * Example: child A gives {env:[dev]} and child B gives {env:[qa], browser:[ff]}, so the result
     * is {env:[dev,qa], browser:[ff]}; non-Executable children add nothing.
     */
    public Map<String, Set<String>> getParameters(){
        Map<String, Set<String>> parameters = new HashMap<String, Set<String>>();
        for(BaseTestSpecification eachChildTestSpec: getTestSpecifications()){
            if(eachChildTestSpec instanceof Executable){
                ExecutionParameterRequest executionParameterRequest = ((Executable)eachChildTestSpec).toExecutionParameterRequest();
                mergeParameters(parameters, executionParameterRequest.getParameters());
            }
        }
        return parameters;
    }

    /**
     * For a new key the child's own set object is stored, not a copy, and any later child with the
     * same key adds its values into that set.
     */
    private void mergeParameters(Map<String, Set<String>> parameters, Map<String, Set<String>> testSpecificationParameters){
        for (Map.Entry<String, Set<String>> paramEntry : testSpecificationParameters.entrySet()) {
            if (parameters.containsKey(paramEntry.getKey())) {
                parameters.get(paramEntry.getKey()).addAll(paramEntry.getValue());
            }else{
                parameters.put(paramEntry.getKey(), paramEntry.getValue());
            }

        }
    }

    /**
     * Child events carry the parent testRunId as their run id and the child's id as childRunId,
     * which ties each child to its parent.
     */
    private Event childFinishedEvent(UUID testRunId, UUID childRunId) {
        return new Event(testRunId, "childFinished",
                props("childRunId", childRunId.toString(),
                        "testSpecification", getName()));
    }

    private Event childStartEvent(UUID testRunId, UUID childRunId) {
        return new Event(testRunId, "childStarted",
                props("childRunId", childRunId.toString(),
                        "testSpecification", getName()));
    }

    private Event parentFinishedEvent(UUID testRunId) {
        return new Event(testRunId, "executionFinished",
                props("testSpecification", getName()));
    }

    private Event parentStartEvent(UUID testRunId) {
        return new Event(testRunId, "executionStarted",
                props("testSpecification", getName()));
    }

    /**
     * ANDs the qualification values of child results. Example: the values true, false, true give
     * false.
     */
    private static class CompositeExecutionQualifier implements Qualifier {

        private final UUID testRunId;
        /**
         * Starts as true, so a run in which no child reports a qualificationComputed event counts
         * as qualified.
         */
        Boolean qualification = true;

        public CompositeExecutionQualifier(UUID testRunId) {
            this.testRunId = testRunId;
        }

        @Override
        public void update(Event event) {
            // Only qualificationComputed events count; once the result is false, later events are
            // not read.
            if(qualification && "qualificationComputed".equals(event.getType())) {
                qualification = qualification && ((Boolean)event.get("qualification"));
            }
        }

        @Override
        public Boolean getQualificationResult() {
            return qualification;
        }

        @Override
        public Event getEvent() {
            return new Event(testRunId, "qualificationComputed",
                    props("qualification", qualification));
        }
    }

    public List<BaseTestSpecification> getTestSpecifications() {
        return testSpecifications;
    }

    public void setTestSpecifications(List<BaseTestSpecification> testSpecifications) {
        this.testSpecifications = testSpecifications;
    }

    /**
     * execute never reads this property; the run's outcome comes only from the children's events.
     */
    @Override
    public Qualification getQualification() {
        return qualification;
    }

    @Override
    public void setQualification(Qualification qualification) {
        this.qualification = qualification;
    }
}
