/*
 * An audit event for one CI moved; the message names its id and the new id.
 */
package com.torrotro.deployit.engine.spi.event;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Collections;

public class CiMovedEvent extends CiBaseEvent {

    public CiMovedEvent(ConfigurationItem ci, String newId) {
        super(Collections.singletonList(ci), "Moved CI %s to %s", ci.getId(), newId);
    }
}
