/*
 * Handles incoming events for one configured event-type pattern. A matching event is passed
 * through the item's script, which sees the event and the TestRun read from
 * Applications/TestRuns/<run_id>, and the resulting event is handed to every configured store. A
 * missing script file leaves the event unchanged, while a script error becomes a RuntimeException.
 * Stores that accept the event accumulate in usedStores until resetUsedStores clears it. Store
 * failures are collected so that every store is tried before one RuntimeException lists them all.
 */
package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.xltest.repository.ScriptExecutionException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Metadata(description = "Listener base type", root = Metadata.ConfigurationItemRoot.CONFIGURATION)
public class EventProcessor extends ScriptedConfigurationItem implements EventHandler {

    @Property(description = "Event type this listener listens for, e.g. fitResult")
    private String eventType;

    @Property(description = "Stores in which this event needs to be persisted")
    private List<Store> stores;

    /**
     * Transient and created lazily on the first successful store, so it stays null until then
     * unless resetUsedStores ran first.
     */
    private transient Set<Store> usedStores;

    private static final Logger LOG = LoggerFactory.getLogger(EventProcessor.class);

    public EventProcessor() {
    }

    public EventProcessor(String scriptLocation) {
        setScriptLocation(scriptLocation);
    }

    public EventProcessor(String eventType, List<Store> stores) {
        this.eventType = eventType;
        this.stores = stores;
    }

    public void onReceive(Event event) {
        LOG.info("Received event of type {}", event.getType());
        // Events whose type does not match, and processors without stores, are ignored apart from
        // the log line above.
        if (eventTypeMatches(event) && getStores() != null) {
            List<Exception> exceptions = new ArrayList<>();
            List<Store> failingStores = new ArrayList<>();
            // The script runs once per event, before any store, so all stores receive the same
            // processed event.
            Event processedEvent = process(event);
            for (Store store : getStores()) {
                try {
                    LOG.info("Forwarding event of type {}", processedEvent.getType() + " to store " + store.getId());
                    store.store(processedEvent);
                    // Only stores that accepted the event are recorded as used
                    if (usedStores == null) {
                        usedStores = new HashSet<>();
                    }
                    usedStores.add(store);
                } catch (Exception e) {
                    exceptions.add(e);
                    failingStores.add(store);
                    e.printStackTrace();
                }
            }

            // exceptions and failingStores are appended in step, so the running index cnt pairs
            // each failing store with its own exception.
            if (exceptions.size() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("These stores threw exceptions: ");
                int cnt = 0;
                for (Store store : failingStores) {
                    sb.append(store.getId());
                    sb.append(": ");
                    Exception exception = exceptions.get(cnt++);
                    exception.printStackTrace();
                    sb.append(exception.toString());
                    sb.append("; ");
                }
                throw new RuntimeException("Storage exceptions: " + sb.toString());
            }
        }
    }

    public Event process(Event event) {
        ScriptContext context = getScriptContext();
        context.setAttribute("event", event, ScriptContext.ENGINE_SCOPE);

        // run_id must be present: a missing key makes toString throw NullPointerException before
        // the script runs.
        Object runId = event.getProperties().get("run_id");
        TestRun testRun = getTestRun(runId.toString());

        context.setAttribute("testRun", testRun, ScriptContext.ENGINE_SCOPE);

        try {
            // The script must return a Map of properties; it becomes a new Event, which gets a
            // fresh _ts only if the map lacks one.
            return new Event(((Map<String, Object>) execute(context)));
        } catch (FileNotFoundException e) {
            LoggerFactory.getLogger(getType().toString()).info("Could not find script. Deferring to default.");
            return event;
        } catch (ScriptExecutionException e) {
            throw new RuntimeException("Could not perform event enrichement.", e);
        }
    }

    private TestRun getTestRun(String runId) {
        return (TestRun) RepositoryServiceHolder.getRepositoryService().read("Applications/TestRuns/"+runId);
    }


    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    private boolean eventTypeMatches(Event event) {
        // eventType is a regular expression that must match the whole type, e.g. fit.* matches
        // fitResult but fit alone does not.
        return event.getType().matches(getEventType());
    }

    public List<Store> getStores() {
        return stores;
    }

    public void setStores(List<Store> stores) {
        this.stores = stores;
    }

    public Set<Store> getUsedStores() {
        return usedStores;
    }

    public void resetUsedStores() {
        usedStores = new HashSet<>();
    }
}
