/*
 * Renames the old unprefixed event keys to @-prefixed keys across the event index. doUpgrade first
 * registers field mappings for the new names on the importStarted and functionalResult event
 * types. It then hands each batch from eventRepository.bulkUpdate to
 * RenameEventPropertiesProcessor, which rewrites and persists those events. The index is refreshed
 * before the work and again once it succeeds, and any exception along the way is wrapped in
 * UpgradeException.
 */
package com.torrotro.xltest.upgrade.jcr.v130;

import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.service.EventBulkProcessor;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RenameEventPropertiesUpgrade extends Upgrade {
    private static final Logger LOG = LoggerFactory.getLogger(RenameEventPropertiesUpgrade.class);
    public static final int BATCH_SIZE = 1000;


    private final EventRepository eventRepository;

    @Override
    public Version upgradeVersion() {
        return Version.valueOf("xl-testview", "1.3.0#3");
    }

    @Autowired
    public RenameEventPropertiesUpgrade(EventRepository eventRepository) {
        this.eventRepository = eventRepository;
    }

    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        // Refreshing first makes recently written events visible to the search that the bulk pass
        // runs on.
        eventRepository.refreshIndex();
        try {
            // Mappings are set before the bulk pass, so the renamed fields are indexed with these
            // settings. Timestamps become long, identifiers become not_analyzed strings (only
            // @tags is kept in _all), and @firstError is analyzed text.
            Map<String, Object> properties = Event.props("type", "long");
            eventRepository.updateMapping("importStarted", "@createdAt", properties);
            properties = Event.props("type", "long");
            eventRepository.updateMapping("importStarted", "@testedAt", properties);
            properties = Event.props("type", "string", "index", "not_analyzed", "include_in_all", false);
            eventRepository.updateMapping("importStarted", "@testSpecification", properties);
            properties = Event.props("type", "string", "index", "not_analyzed", "include_in_all", false);
            eventRepository.updateMapping("importStarted", "@type", properties);
            properties = Event.props("type", "string", "index", "not_analyzed", "include_in_all", true);
            eventRepository.updateMapping("functionalResult", "@tags", properties);
            properties = Event.props("type", "string", "index", "analyzed", "include_in_all", true);
            eventRepository.updateMapping("functionalResult", "@firstError", properties);

            eventRepository.bulkUpdate("", BATCH_SIZE, new RenameEventPropertiesProcessor());
        } catch (Exception e) {
            throw new UpgradeException("Unable to perform upgrade", e);
        }
        eventRepository.refreshIndex();
        return true;
    }

    class RenameEventPropertiesProcessor implements EventBulkProcessor {
        @Override
        public void process(List<Event> events) {
            LOG.info("RenameEventPropertiesProcessor, Processing " + events.size() + " events.");
            for (Event event : events) {
                LOG.debug("Event before processing: {}", event);

                // Each call moves one key; e.g. "timestamp"=1400000000 becomes
                // "@createdAt"=1400000000 and "timestamp" is dropped. Keys that are absent or hold
                // null are left untouched.
                replaceKey(event, "runId", "@runId");
                replaceKey(event, "timestamp", "@createdAt");
                replaceKey(event, "tags", "@tags");
                replaceKey(event, "lastModified", "@testedAt");
                replaceKey(event, "type", "@type");
                replaceKey(event, "testSpecification", "@testSpecification");
                replaceKey(event, "result", "@result");
                replaceKey(event, "duration", "@duration");
                replaceKey(event, "firstError", "@firstError");

                LOG.debug("Event after processing (not saved!): {}", event);
            }
            // Events are persisted only after the whole batch has been renamed, which is why the
            // earlier log says the event is not saved yet.
            for (Event e : events) {
                LOG.debug("Persisting event: {}", e);
                eventRepository.updateAndPersist(e);
            }
        }

        public void replaceKey(Event event, String oldKey, String newKey) {
            Object value = event.get(oldKey);
            // The value is written under the new key before the old key is removed, so it is never
            // missing from the event.
            if (value != null) {
                event.update(newKey, value);
                event.remove(oldKey);
            }

        }
    }
}
