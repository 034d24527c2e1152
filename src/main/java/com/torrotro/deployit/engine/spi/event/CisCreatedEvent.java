/*
 * An audit event for created CIs. The varargs form wraps the array, and the message lists the ids,
 * e.g. "Created CIs [a, b]".
 */
package com.torrotro.deployit.engine.spi.event;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Arrays;
import java.util.List;

public class CisCreatedEvent extends CiBaseEvent {

    public CisCreatedEvent(ConfigurationItem... cis) {
        this(Arrays.asList(cis));
    }

    public CisCreatedEvent(List<ConfigurationItem> cis) {
        super(cis, "Created CIs %s", ids(cis));
    }
}
