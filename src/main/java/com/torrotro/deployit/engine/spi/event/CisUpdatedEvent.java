/*
 * An audit event for updated CIs, whose message lists their ids, e.g. "Updated CIs [a]".
 */
package com.torrotro.deployit.engine.spi.event;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

public class CisUpdatedEvent extends CiBaseEvent {

    public CisUpdatedEvent(List<ConfigurationItem> cis) {
        super(cis, "Updated CIs %s", ids(cis));
    }
}
