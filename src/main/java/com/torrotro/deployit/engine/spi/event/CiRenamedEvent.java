/*
 * An audit event for one CI renamed; the message names its current id and the new name.
 */
package com.torrotro.deployit.engine.spi.event;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Collections;

public class CiRenamedEvent extends CiBaseEvent {

    public CiRenamedEvent(ConfigurationItem ci, String newName) {
        super(Collections.singletonList(ci), "Renamed CI %s to %s", ci.getId(), newName);
    }
}
