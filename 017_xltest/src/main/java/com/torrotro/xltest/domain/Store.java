/*
 * Base configuration item for event stores, with one operation to write an event and three to
 * query events by run or by time range. Every operation here throws RuntimeException naming the
 * method to override, so a subtype supports only the operations it overrides.
 */
package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.List;
import java.util.Map;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION;

@Metadata(
        description = "Base class for Stores",
        virtual = true,
        root = CONFIGURATION)
public class Store extends BaseConfigurationItem implements TestRunEventsRetrievable {
    /**
     * stores the passed event; must be overridden by subtypes.
     */
    void store(Event testRunEvent) throws Exception {
        // store is package-private, so only code in this package can call it.
        throw new RuntimeException("The " + this.getClass().getName() + " should @Override the 'store(Event event)' method");
    }

    @Override
    public List<Event> getEventsOfRun(TestRunId runId) {
        throw new RuntimeException("The method getEventsOfRun must be overridden in all subtypes of Store");
    }

    @Override
    public List<Event> getEventsOfRun(TestRunId runId, Map queryParameters) {
        throw new RuntimeException("The method getEventsOfRun(Map queryParameters) must be overridden in all subtypes of Store");
    }


    @Override
    public List<Event> getEventsBetween(long startTime, long endTime, Map queryParameters) {
        throw new RuntimeException("The method getEventsBetween(long startTime, long endTime, Map queryParameters) must be overridden in all subtypes of Store");
    }

}
