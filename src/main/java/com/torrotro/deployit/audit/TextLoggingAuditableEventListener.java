/*
 * Writes each auditable event from the event bus to a logger named "audit." plus the event's
 * component, as one line with the user and message and, for CI events, one more line per CI with
 * its id and formatted content.
 */
package com.torrotro.deployit.audit;

import com.torrotro.deployit.engine.spi.event.AuditableDeployitEvent;
import com.torrotro.deployit.engine.spi.event.CiBaseEvent;
import com.torrotro.deployit.engine.spi.event.DeployitEventListener;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import nl.javadude.t2bus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DeployitEventListener
public class TextLoggingAuditableEventListener {

    /**
     * One formatter per listener instance, used for each CI that an event carries.
     */
    private final CiFormatter formatter = new CiFormatter();

    @Subscribe
    public void log(AuditableDeployitEvent event) {
        // The logger name depends on the event, so each component's audit lines can be routed or
        // filtered separately in the logging setup.
        Logger logger = LoggerFactory.getLogger("audit." + event.component);
        logger.info("{} - {}", event.username, event.message);
        if (event instanceof CiBaseEvent) {
            CiBaseEvent ciEvent = (CiBaseEvent)event;
            for (ConfigurationItem ci : ciEvent.getCis()) {
                logger.info("{} -     CI [{}]:\n{}", new Object[]{event.username, ci.getId(), formatter.format(ci)});
            }
        }
    }
}
