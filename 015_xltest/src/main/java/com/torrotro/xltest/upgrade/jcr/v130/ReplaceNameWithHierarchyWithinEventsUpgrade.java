/*
 * Replaces the single ';'-separated name on functionalResult events with a list stored under
 * @hierarchy, and trims dashboard tile drill-down prefixes to match. doUpgrade adds the @hierarchy
 * mapping and runs ExtractNameIntoHierarchyProcessor over the events matched by the
 * @type:functionalResult query. It then re-reads and updates every dashboard. Index refreshes wrap
 * the work, and any failure becomes an UpgradeException.
 */
package com.torrotro.xltest.upgrade.jcr.v130;

import com.google.common.base.Splitter;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.domain.DashboardTile;
import com.torrotro.xltest.repository.DashboardRepository;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.service.EventBulkProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class ReplaceNameWithHierarchyWithinEventsUpgrade extends Upgrade {
    private static final Logger LOG = LoggerFactory.getLogger(ReplaceNameWithHierarchyWithinEventsUpgrade.class);
    public static final int BATCH_SIZE = 1000;

    private final EventRepository eventRepository;

    @Autowired
    private DashboardRepository dashboardRepository;


    @Override
    public Version upgradeVersion() {
        return Version.valueOf("xl-testview", "1.3.0#6");
    }

    @Autowired
    public ReplaceNameWithHierarchyWithinEventsUpgrade(EventRepository eventRepository) {
        this.eventRepository = eventRepository;
    }

    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        eventRepository.refreshIndex();
        try {
            Map<String, Object> properties = Event.props("type", "string", "index", "not_analyzed", "include_in_all", true);
            eventRepository.updateMapping("functionalResult", "@hierarchy", properties);

            // The mapping is registered before the bulk pass so that @hierarchy values are indexed
            // as not_analyzed strings.
            eventRepository.bulkUpdate("@type:functionalResult", BATCH_SIZE, new ExtractNameIntoHierarchyProcessor());

            List<Dashboard> dashboards = dashboardRepository.getAll();
            for (Dashboard dashboard : dashboards) {
                // Each dashboard is loaded again by id, and that loaded copy is the one edited and
                // saved back under the same id.
                Dashboard fullDashboard = dashboardRepository.getById(dashboard.getId());
                for (DashboardTile dashboardTile : fullDashboard.getDashboardTiles()) {
                    dashboardTile.setDrillDownPrefix(updateDrillDownPrefix(dashboardTile.getDrillDownPrefix()));
                }
                dashboardRepository.update(fullDashboard.getId(), fullDashboard);
            }
        } catch (Exception e) {
            throw new UpgradeException("Unable to perform upgrade", e);
        }
        eventRepository.refreshIndex();
        return true;
    }

    /**
     * Keeps null and empty prefixes as they are and strips a single trailing ';'; e.g.
     * "suite;sub;" becomes "suite;sub", while "suite;;" becomes "suite;".
     */
    private String updateDrillDownPrefix(String originalDrillDownPrefix) {
        if (originalDrillDownPrefix == null) {
            // default is not set- no need to set it
            return null;
        }

        // Spring's isEmpty also covers null, but null is handled above, so only "" reaches this
        // branch.
        if (StringUtils.isEmpty(originalDrillDownPrefix)) {
            // It is already used but empty. We make it empty but not null
            return "";
        }

        // Strip a trailing ';' separator from the prefix.
        if (originalDrillDownPrefix.endsWith(";")) {
            return originalDrillDownPrefix.substring(0, originalDrillDownPrefix.length() - 1);
        }
        return originalDrillDownPrefix;
    }

    /**
     * Splits at every separator and keeps empty pieces, e.g. "suite;;test" gives ["suite", "",
     * "test"] and "test" gives ["test"].
     */
    public static List<String> extractHierarchy(String eventName, char separator) {
        return Splitter.on(separator).splitToList(eventName);
    }

    class ExtractNameIntoHierarchyProcessor implements EventBulkProcessor {
        @Override
        public void process(List<Event> eventsToBeUpdated) {
            LOG.debug("ExtractNameIntoHierarchyProcessor, Processing {} events.", eventsToBeUpdated.size());
            for (Event event : eventsToBeUpdated) {
                LOG.debug("Event before processing: {}", event);

                String eventName = (String) event.get("name");
                // Only an event with no hierarchy yet and a non-empty name gets one; the split is
                // copied into an ArrayList rather than storing the list Splitter returns.
                if (event.getHierarchy().isEmpty() && !StringUtils.isEmpty(eventName)) {

                    event.update("@hierarchy", new ArrayList<>(extractHierarchy(eventName, ';')));
                }

                // The name is removed in every case, including events that already had a
                // hierarchy, so for those events it is dropped unused.
                event.remove("name");

                LOG.debug("Event after processing (not saved!): {}", event);
            }
            // Events are saved only after the whole batch has been rewritten.
            for (Event e : eventsToBeUpdated) {
                LOG.debug("Persisting event: {}", e);
                eventRepository.updateAndPersist(e);
            }
        }
    }
}
