/*
 * A persisted test run item that turns its test set's plan into an executable task block and later
 * reads back the events recorded during the run. plan() wraps the translated plan tree in a fixed
 * serial sequence: register every EventProcessor with the dispatcher under this run's id, emit a
 * start event, run the test steps, emit a finish event, then merge the stores the processors
 * report into usedStores and unregister them. The event queries iterate over usedStores, so they
 * return nothing until that field has been filled by the removal step, by setUsedStores or by
 * loading. getPreviousRuns finds earlier runs of the same test set for the comparison queries.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockBuilder;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.xltest.plan.LeadTimePlan;
import com.torrotro.xltest.plan.ParallelPlan;
import com.torrotro.xltest.plan.Plan;
import com.torrotro.xltest.plan.SerialPlan;
import com.torrotro.xltest.plan.TestPlan;
import com.torrotro.xltest.repository.ScriptExecutionException;
import com.torrotro.xltest.service.EventDispatcher;

import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.script.ScriptContext;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.deployit.engine.tasker.BlockBuilders.parallel;
import static com.torrotro.deployit.engine.tasker.BlockBuilders.serial;
import static com.torrotro.deployit.engine.tasker.BlockBuilders.steps;
import static com.torrotro.deployit.plugin.api.flow.StepExitCode.FAIL;
import static com.torrotro.deployit.plugin.api.flow.StepExitCode.SUCCESS;
import static com.torrotro.xltest.domain.Event.props;

/**
 * <p/>
 * Base class for test runs.
 */
@Metadata(description = "Test run base type", root = ConfigurationItemRoot.APPLICATIONS,
        virtual = true)
public class TestRun extends ScriptedConfigurationItem implements Planable<Block> {
    private static final Logger LOG = LoggerFactory.getLogger(TestRun.class);
    
    /**
     * TEST_SET_ID, EVENT_URI and ID name the same keys that newStartTestRunEvent and
     * newFinishTestRunEvent write as string literals.
     */
    public static final String TEST_SET_ID = "testSetId";
    public static final String TEST_RUN = "testRun";
    public static final String EVENT_URI = "eventUri";
    public static final String ID = "run_id";

    /**
     * Injected by Spring or through setEventDispatcher; the event, listener and script steps below
     * reach it through the outer instance, so it has to be set before the planned block executes.
     */
    @Autowired
    private transient EventDispatcher eventDispatcher;

    @Property(label = "Test set name", description = "test set")
    private TestSetDefinition testSetDefinition;

    /**
     * Kept as a String and rebuilt into a URI by getUri; plan reads it when newStartTestRunEvent
     * puts it into the start event as eventUri.
     */
    @Property(description = "callback URI", required = false)
    private String uri;

    /**
     * getPreviousRuns sorts and filters on this value for this run and for every stored run of the
     * same test set, so those runs all need it set.
     */
    @Property(description = "Start time of the test run", required = false)
    private Date startTime;

    @Property(description = "Time the test run finished", required = false)
    private Date finishedTime;

    /**
     * May stay null until the run ends. getUsedStores hides that, and RemoveListenersStep creates
     * a set here when it finds stores and the field is still null.
     */
    @Property(description = "Stores in which events were persisted during this test run", required = false)
    private Set<Store> usedStores;

    @Property(description = "Final qualificationResult", required = false)
    private boolean qualificationResult;

    /**
     * Strips the repository folder prefix, so "Applications/TestRuns/run-7" becomes "run-7", while
     * an id without that prefix is used whole. Dispatcher registrations and store lookups are
     * keyed by this value.
     */
    public TestRunId getTestRunId(){
        String id = getId();
        if (getId().startsWith("Applications/TestRuns/")){
            id = id.substring("Applications/TestRuns/".length());
        }
        return new TestRunId(id);
    }

    public TestSetDefinition getTestSetDefinition() {
        return testSetDefinition;
    }

    public void setTestSetDefinition(TestSetDefinition testSetDefinition) {
        this.testSetDefinition = testSetDefinition;
    }

    public URI getUri() {
        return UriBuilder.fromUri(uri).build();
    }

    public void setUri(URI uri) {
        this.uri = uri.toString();
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getFinishedTime() {
        return finishedTime;
    }

    public void setFinishedTime(Date finishedTime) {
        this.finishedTime = finishedTime;
    }

    /**
     * Only finishedTime decides this; qualificationResult plays no part.
     */
    public boolean isFinished() {
        return finishedTime != null;
    }

    /**
     * The empty set lets the event queries loop without a null check; it is immutable, so callers
     * must not add to it.
     */
    public Set<Store> getUsedStores() {
        return usedStores != null ? usedStores : Collections.<Store>emptySet();
    }

    public boolean getQualificationResult() {
        return qualificationResult;
    }

    public void setQualificationResult(boolean qualificationResult) {
        this.qualificationResult = qualificationResult;
    }

    /**
     * Keeps only events that carry sortingProperty with a Comparable value, then sorts them
     * ascending. The comparator casts the values to String, so the order is string order: "10"
     * sorts before "9".
     */
    public List<Event> getEvents(Map queryParameters, final String sortingProperty){
        List<Event> events = getEvents(queryParameters);
        List<Event> filteredEvents = Lists.newArrayList(
                Iterables.filter(events, new Predicate<Event>() {
                    @Override
                    public boolean apply(@Nullable Event e) {
                        return e.hasProperty(sortingProperty) && e.get(sortingProperty) instanceof Comparable;
                    }

                }));
        Collections.sort(filteredEvents, new Comparator<Event>() {
            @Override
            public int compare(Event o1, Event o2) {
                String s1 = (String)o1.get(sortingProperty);
                String s2 = (String)o2.get(sortingProperty);
                return s1.compareTo(s2);
            }
        });
        return filteredEvents;
    }

    /**
     * Concatenates each store's answer in the iteration order of the store set, with no merging or
     * de-duplication across stores.
     */
    public List<Event> getEvents(Map queryParameters){
        List<Event> events = new ArrayList<Event>();
        for(Store s : getUsedStores()){
            events.addAll(s.getEventsOfRun(getTestRunId(), queryParameters));
        }
        return events;
    }
    
    public List<Event> getEvents(){
        List<Event> events = new ArrayList<Event>();
        for(Store s : getUsedStores()){
            events.addAll(s.getEventsOfRun(getTestRunId()));
        }
        return events;
    }
    
    /**
     * Unlike the other queries this passes no run id, so the results are limited only by the time
     * bounds and query parameters each store applies, over the stores this run used.
     */
    public List<Event> getEventsBetween(long startTime, long endTime, Map queryParameters){
        List<Event> events = new ArrayList<Event>();
        for(Store s : getUsedStores()){
            events.addAll(s.getEventsBetween(startTime, endTime, queryParameters));
        }
        return events;
    }

    /**
     * Each matchingKVs entry such as "type:duration" becomes a property whose keys are then used
     * as matching properties, so only runs in the given list are queried, this run only if it is
     * in that list. Matches are grouped by the mapProperty value, with events lacking it under a
     * null key, and each group is sorted newest first by "_ts".
     */
    public Map<String, List<Event>> getEventsFromRunsAsMapGroupedBy(final String mapProperty, List<TestRun> runs, final String... matchingKVs){
        Map<String, Object> properties = makeEventProperties(matchingKVs);
        Set<String> keySet = properties.keySet();
        String [] matchingProperties = keySet.toArray(new String[keySet.size()]);
        Event event = new Event(properties);
        List<Event> allEvents = getCorrespondingEventsFromOtherRuns(event,runs,matchingProperties);

        Map<String, List<Event>> map = new HashMap<String, List<Event>>();
        for (Event e: allEvents)
        {
            // The value is cast to String, so mapProperty has to name a string-valued property.
            String groupByValue = (String) e.get(mapProperty);
            if (map.get(groupByValue)==null){
                map.put(groupByValue, new ArrayList<Event>());
            }
            map.get(groupByValue).add(e);
        }
        for (String key : map.keySet()){
            Collections.sort(map.get(key), new Comparator<Event>() {
                @Override
                public int compare(Event r1, Event r2) {
                    // Swapping ts2 and ts1 in the comparison gives descending timestamps, so index
                    // 0 of each group is the most recent event.
                    Long ts1 = (Long) r1.get("_ts");
                    Long ts2 = (Long) r2.get("_ts");
                    return ts2.compareTo(ts1);
                }
            });
        }
        return map;
    }

    /**
     * Values stay Strings, and a repeated key keeps the last one: "a:1","a:2" gives a=2.
     */
    private Map<String, Object> makeEventProperties(final String... matchingKVs) {
        Map<String, Object> eventProperties = new HashMap<String, Object>();
        for (int i = 0; i<matchingKVs.length; i++){
            Pair p = parseKV(matchingKVs[i]);
            eventProperties.put(p.getKey(), p.getValue());
        }
        return eventProperties;
    }

    /**
     * Splits at the first colon only, so "time:12:30" gives key "time" and value "12:30"; input
     * without a colon makes indexOf return -1 and substring throws.
     */
    private Pair parseKV(String kv) {
        String key = kv.substring(0, kv.indexOf(':'));
        String value = kv.substring(key.length()+1);
        return new Pair(key,value);
    }


    // finds events of other runs that have the same property/values as the given one
    // in the list of testRuns - those are other runs that should be compared
    public List<Event> getCorrespondingEventsFromOtherRuns(Event event, List<TestRun> otherRuns, final String... matchingProperties){
        List<Event> events = new ArrayList<Event>();
        // Make query params from matching-properties of given `event`
        Map queryParameters = makeQueryParameters(event, matchingProperties);

        // Each run answers from its own usedStores, so a run whose stores were never recorded
        // contributes nothing.
        for (TestRun previousRun: otherRuns)
        {
            List<Event> eventsOfPreviousRun = previousRun.getEvents(queryParameters);
            LOG.debug("Found " + eventsOfPreviousRun.size() + " events with matching properties in a previous run");
            events.addAll(eventsOfPreviousRun);
        }
        LOG.debug("Found " + events.size() + " CorrespondingEventsFromOlderRuns. They are:");
        for (Event e : events)
        {
            LOG.debug("    " + e.toString());
        }
        return events;
    }

    // finds the `max` previous runs (of same test set) and for each of them returns the events that
    // have the same property/values as the given one
    public List<Event> getCorrespondingEventsFromOlderRuns(Event event, int max, final String... matchingProperties){
        List<Event> events = new ArrayList<Event>();
        // Taking runs from getPreviousRuns excludes this run itself and requires its start time to
        // be set.
        List<TestRun> previousRuns = getPreviousRuns(max);
        LOG.debug("While getting events from max " + max + " previous Runs, I got " + previousRuns.size() + " such runs");
        Map queryParameters = makeQueryParameters(event, matchingProperties);

        for (TestRun previousRun: previousRuns)
        {
            List<Event> eventsOfPreviousRun = previousRun.getEvents(queryParameters);
            LOG.debug("Found " + eventsOfPreviousRun.size() + " events with matching properties in a previous run");
            events.addAll(eventsOfPreviousRun);
        }
        LOG.debug("Found " + events.size() + " CorrespondingEventsFromOlderRuns. They are:");
        for (Event e : events)
        {
            LOG.debug("    " + e.toString());
        }
        return events;
    }

    /**
     * Copies the event's value for each named property, so an event with host=a and properties
     * {"host"} yields {host=a}. A property the event lacks is put with whatever event.get returns,
     * and null or no names give an empty map.
     */
    private Map makeQueryParameters(Event event, final String... matchingProperties) {
        Map queryParameters = new HashMap();
        if (matchingProperties != null && matchingProperties.length != 0)
            for (int i=0; i<matchingProperties.length; i++){
                String propertyKey = matchingProperties[i];
                queryParameters.put(propertyKey, event.get(propertyKey));
            }
        return queryParameters;
    }
    
    /**
     * getPreviousRuns returns a fresh ArrayList, so appending is allowed; the result holds up to
     * max earlier runs, newest first, followed by this run last.
     */
    public List<TestRun> getPreviousRunsIncludingThisOne(int max) {
        List<TestRun> runs = getPreviousRuns(max);
        runs.add(this);
        return runs;
    }
    
    /**
     * Loads every TestRun from the repository and keeps those whose test set definition id equals
     * this run's. It sorts them newest first and collects those started strictly before this run,
     * so this run and any run with the same start time are left out.
     */
    public List<TestRun> getPreviousRuns(int max) {
        RepositoryService repositoryService = RepositoryServiceHolder.getRepositoryService();
        SearchParameters query = new SearchParameters().setType(Type.valueOf(TestRun.class));

        List<TestRun> allTestRuns = repositoryService.listEntities(query);

        String testSetDefinitionId = getTestSetDefinition().getId();
        List<TestRun> allTestRunsWithTheSameTestSetDefinition = new ArrayList<TestRun>();
        for(TestRun testRun : allTestRuns) {
            if (testRun.getTestSetDefinition().getId().equals(testSetDefinitionId)){
                    allTestRunsWithTheSameTestSetDefinition.add(testRun);
            }
        }

        // Sort the list by Date, latest run first
        Collections.sort(allTestRunsWithTheSameTestSetDefinition, new Comparator<TestRun>() {
            @Override
            public int compare(TestRun r1, TestRun r2) {
                // Collections.sort is stable, so runs with equal start times keep the repository's
                // order.
                return r2.getStartTime().compareTo(r1.getStartTime());
            }
        });


        // Get Previous Runs from sorted list
        List<TestRun> previousTestRuns = new ArrayList<TestRun>();
        Date startTime = getStartTime();

        int cnt = 0;
        for(TestRun testRun: allTestRunsWithTheSameTestSetDefinition){
            if (testRun.getStartTime().before(startTime)){
                previousTestRuns.add(testRun);
                cnt++;
            }
            // The count is checked after each candidate, so the scan stops once max earlier runs
            // are collected; runs started later than this one are skipped without being counted.
            if (cnt >= max){
                break;
            }
        }

        LOG.debug("I got " + previousTestRuns.size() + " previous runs");
        return previousTestRuns;
    }

    /**
     * Stores the given set itself and returns it; RemoveListenersStep later calls addAll on this
     * field, so a set passed here should accept additions if that step still runs.
     */
    public Set<Store> setUsedStores(Set<Store> stores){
        usedStores = stores;
        return stores;
    }

    public void setEventDispatcher(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    @Override
    public Block plan() {
        Plan plan = getTestSetDefinition().plan();
        return serial(
                "Test run " + getId(),
                newArrayList(
                        steps("Initialize listeners", taskStep(new InitializeListenersStep())),
                        steps("Start test run", taskStep(new EventEmittingStep(newStartTestRunEvent()))),
                        blockBuilder(plan),
                        steps("Finish test run", taskStep(new EventEmittingStep(newFinishTestRunEvent()))),
                        steps("Unload listeners", taskStep(new RemoveListenersStep()))
                )).build();
    }
    
      /**
       * Builds the same sequence as plan() but returns the builder unbuilt so a caller can nest
       * it; a change to either step list has to be made in both.
       */
      public BlockBuilder planWithoutBuilding() {
        Plan plan = getTestSetDefinition().plan();
        return serial(
                "Test run " + getId(),
                newArrayList(
                        steps("Initialize listeners", taskStep(new InitializeListenersStep())),
                        steps("Start test run", taskStep(new EventEmittingStep(newStartTestRunEvent()))),
                        blockBuilder(plan),
                        steps("Finish test run", taskStep(new EventEmittingStep(newFinishTestRunEvent()))),
                        steps("Unload listeners", taskStep(new RemoveListenersStep()))
                ));
      }
    
    /**
     * Translates the plan tree recursively: a TestPlan becomes one script step, ParallelPlan and
     * SerialPlan become parallel or serial blocks of their translated children, a LeadTimePlan
     * becomes a wait step, and any other plan type throws.
     */
    private BlockBuilder blockBuilder(Plan plan) {
        if (plan instanceof TestPlan) {
            LOG.info("Plan is an instance of TestPlan, its class: " + plan.getClass().getName());
            ((TestPlan)plan).getTestSet();
            return testStep((TestPlan)plan);
        } else if (plan instanceof ParallelPlan) {
            LOG.info("Plan is an instance of ParallelPlan, its class: " + plan.getClass().getName());
            return parallel("In parallel", blockBuilders(((ParallelPlan) plan).getPlans()));
        } else if (plan instanceof SerialPlan) {
            LOG.info("Plan is an instance of SerialPlan, its class: " + plan.getClass().getName());
            return serial("In sequence", blockBuilders(((SerialPlan)plan).getPlans()));
        } else if (plan instanceof LeadTimePlan) {
            LeadTimePlan leadTimePlan = (LeadTimePlan)plan;
            return getLeadTimeBlockBuilder(leadTimePlan.getLeadTime());
        }   
        else {
            throw new RuntimeException("Unknown plan type: " + plan);
        }
    }

    /**
     * Wraps one Step in a TaskStep inside a single-element list, the form steps() takes.
     */
    protected List<StepState> taskStep(Step step){
        return newArrayList(new TaskStep(step));
    }

    /**
     * Keeps the child plans' order, which the serial block executes in.
     */
    private List<BlockBuilder> blockBuilders(List<Plan> plans) {
        List<BlockBuilder> blockList = new LinkedList<BlockBuilder>();
        for(Plan plan: plans) {
            blockList.add(blockBuilder(plan));
        }
        return blockList;
    }

    /**
     * The label uses the run's test set definition id rather than anything from testPlan, so every
     * script block in a nested plan shows the same label. Being protected, getSteps can be
     * overridden to change what executes.
     */
    protected BlockBuilder testStep(TestPlan testPlan) {
        return steps(String.format("Test run for %s", getTestSetDefinition().getId()), getSteps(testPlan));
    }
    
    protected BlockBuilder getLeadTimeBlockBuilder(int secs) {
        return steps(String.format("Wait for other processes to start..."), getWaitStep(secs));
    }

    protected List<StepState> getSteps(TestPlan testPlan) {
        return newArrayList(new TaskStep(new ScriptExecutionStep(testPlan)));
    }
  
    protected List<StepState> getWaitStep(int secs) {
        return newArrayList(new TaskStep(new WaitStep(secs)));
    }

    /**
     * For a run "run-7" this yields type=startTestRun, run_id=run-7, testSetId and eventUri; the
     * finish event below carries the same keys without eventUri.
     */
    protected Map<String, Object> newStartTestRunEvent() {
        return props("type", "startTestRun", "run_id", getTestRunId().toString(), "testSetId", getTestSetDefinition().getId(), "eventUri", getUri().toString());
    }

    protected Map<String, Object> newFinishTestRunEvent() {
        return props("type", "finishTestRun", "run_id", getTestRunId().toString(), "testSetId", getTestSetDefinition().getId());
    }

    /**
     * Holds one fixed property map and creates a new Event from it on each execution, dispatched
     * under this run's id; its description reads, for example, "Send 'startTestRun' event".
     */
    protected class EventEmittingStep implements Step {
        private final Map<String, Object> properties;

        public EventEmittingStep(Map<String, Object> properties) {
            this.properties = properties;
        }

        public int getOrder() { return 0; }

        public String getDescription() {
            return String.format("Send '%s' event", properties.get("type"));
        }

        /**
         * Returns SUCCESS unless notify throws, in which case the exception propagates to the task
         * engine.
         */
        public StepExitCode execute(ExecutionContext executionContext) throws Exception {
            eventDispatcher.notify(getTestRunId(), new Event(properties));
            return SUCCESS;
        }
    }

    protected class InitializeListenersStep implements Step {
        public StepExitCode execute(ExecutionContext executionContext) throws Exception {
            // Without a repository no processors can be found, so the step fails and nothing is
            // registered.
            if(executionContext.getRepository() == null){
                LOG.error("Repository not set on ExecutionContext. Can not initialize Event processors");
                return FAIL;
            }
            TestRunId testRunId = getTestRunId();
            Type type = Type.valueOf(EventProcessor.class);
            // Every EventProcessor item in the repository is registered for this run; a null
            // result skips registration and still succeeds.
            List<EventProcessor> listeners = executionContext.getRepository().search(type);
            if (listeners != null){
                LOG.info("I am registering " + listeners.size() +" event processors as handler in eventDispatcher for run " +  testRunId.toString());
                for(EventProcessor l :listeners){
                    // resetUsedStores is called before registration and before the start event, so
                    // the stores RemoveListenersStep reads back from getUsedStores are gathered
                    // after that call.
                    l.resetUsedStores();
                    eventDispatcher.registerHandler(testRunId, l);
                }
            }
            return SUCCESS;
        }

        public String getDescription() {
            return "Initialize event listeners";
        }

        public int getOrder() {
            return 0;
        }
    }

    protected class RemoveListenersStep implements Step {
        public StepExitCode execute(ExecutionContext executionContext) throws Exception {
            // Collection comes first because it finds the processors only through the dispatcher's
            // handlers for this run id, which unregisterAll is then called with.
            collectUsedStoresAndPersistWithTestRun(executionContext);
            eventDispatcher.unregisterAll(getTestRunId());
            return SUCCESS;
        }

        /**
         * Only EventProcessor handlers are read, and null store sets are skipped. The field is
         * created on the first non-null set, and a Store reported by two processors is kept once
         * when equals matches. If no processor reports stores the field stays null and the log
         * prints null.
         */
        private void collectUsedStoresAndPersistWithTestRun(ExecutionContext executionContext) {
            List<EventHandler> runSpecificEventHandlers = eventDispatcher.getRunSpecificEventHandlers(getTestRunId());
            for (EventHandler eh: runSpecificEventHandlers){
                if (eh instanceof EventProcessor){
                    EventProcessor eventProcessor = (EventProcessor) eh;
                    Set<Store> usedStoresInListener = eventProcessor.getUsedStores();
                    if (usedStoresInListener != null){
                        if (usedStores == null){
                            usedStores = new HashSet<Store>();
                        }
                        usedStores.addAll(usedStoresInListener);
                    }
                }
            }
            LOG.info("Found stores for this Test run: " + usedStores);
        }

        public String getDescription() {
            return "Deregister event listeners";
        }

        public int getOrder() {
            return 0;
        }
    }
  
    /**
     * Blocks the executing thread for secs seconds; 30 sleeps 30000 ms.
     */
    protected class WaitStep implements Step {
        private int secs = 0;
        
        public WaitStep(int secs) {
          this.secs = secs;
        }
        public int getOrder() {return 0;}

        public String getDescription() {
            return "Wait for " + secs + " seconds to allow parallel processes to start up";
        }

        public StepExitCode execute(ExecutionContext ctx) throws Exception {
            Thread.sleep(1000 * secs);
            return SUCCESS;
        }
    }

    /**
     * Places the test set, command line, repository and dispatcher in the engine scope of the
     * context from getScriptContext, then runs this item's script through the outer execute. A
     * null result or a number whose intValue is 0 means SUCCESS, so 0 and 0.5 pass, while 2 or
     * "ok" fail. Every Throwable is logged and turned into FAIL instead of escaping the step.
     */
    public class ScriptExecutionStep implements Step {

        private TestPlan testPlan;

        public ScriptExecutionStep(TestPlan testPlan) {
            this.testPlan = testPlan;
        }

        public int getOrder() {
            return 0;
        }

        public String getDescription() {
            return String.format("Executing Test set '%s' on local environment", getTestSetDefinition().getId());
        }
        
        public StepExitCode execute(ExecutionContext executionContext) throws Exception {
          ScriptContext context = getScriptContext();
          context.setAttribute("testSet", testPlan.getTestSet(), ScriptContext.ENGINE_SCOPE);
          context.setAttribute("commandLine", testPlan.getCommandLine(), ScriptContext.ENGINE_SCOPE);
          context.setAttribute("repository", executionContext.getRepository(), ScriptContext.ENGINE_SCOPE);
          context.setAttribute("eventDispatcher", eventDispatcher, ScriptContext.ENGINE_SCOPE);
          
          try {
            Object exitCode = TestRun.this.execute(context);
            if (exitCode != null && !(exitCode instanceof Number && ((Number)exitCode).intValue() == 0)) {
              return FAIL;
            }
          } catch(FileNotFoundException e) {
            LOG.error("Could not find script.");
            return FAIL;
          } catch(ScriptExecutionException e) {
            LOG.error("Could not perform script.", e);
            return FAIL;
          } catch(Throwable t) {
              LOG.error("Could not perform script.", t);
              return FAIL;
            }
          return SUCCESS;  
        }
    }

    /**
     * Key and value holder returned by parseKV; as a non-static inner class each instance also
     * holds a reference to its TestRun.
     */
    public class Pair{
        private String key;
        private Object value;

        public Pair(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
