/*
 * An audit event for one CI copied; the message names its id and the new id.
 */
package com.torrotro.deployit.engine.spi.event;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Collections;

public class CiCopiedEvent extends CiBaseEvent {

    public CiCopiedEvent(ConfigurationItem ci, String newId) {
        super(Collections.singletonList(ci), "Copied CI %s to %s", ci.getId(), newId);
    }
}
