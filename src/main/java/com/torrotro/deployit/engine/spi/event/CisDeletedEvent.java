/*
 * An audit event for deleted CIs, whose message lists their ids, e.g. "Deleted CIs [a]".
 */
package com.torrotro.deployit.engine.spi.event;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

public class CisDeletedEvent extends CiBaseEvent {

    public CisDeletedEvent(List<ConfigurationItem> cis) {
        super(cis, "Deleted CIs %s", ids(cis));
    }
}
