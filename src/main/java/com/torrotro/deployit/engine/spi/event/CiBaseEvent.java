/*
 * An audit event for repository changes, always with the component "repository". The message is
 * formatted in the constructor.
 */
package com.torrotro.deployit.engine.spi.event;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

/**
 * A change of the repository's CIs.
 */
public class CiBaseEvent extends AuditableDeployitEvent {

    private final List<ConfigurationItem> cis;

    public CiBaseEvent(List<ConfigurationItem> cis, String messageTemplate, Object... params) {
        super("repository", messageTemplate, params);
        // The list is kept as given, without a copy.
        this.cis = cis;
    }

    public Iterable<ConfigurationItem> getCis() {
        return cis;
    }

    /**
     * Returns a lazy view. Subclass constructors format it at once, so the message holds the ids
     * as they were then, e.g. "[a, b]".
     */
    static List<String> ids(List<ConfigurationItem> cis) {
        return Lists.transform(cis, new Function<ConfigurationItem, String>() {
            @Override
            public String apply(ConfigurationItem ci) {
                return ci.getId();
            }
        });
    }
}
