package com.torrotro.deployit.engine.spi.event;

import com.torrotro.deployit.security.Permissions;

/**
 * An event for the audit log: which component did what, for which user.
 */
public class AuditableDeployitEvent {

    public final String component;
    public final String username;
    public final String message;

    public AuditableDeployitEvent(String component, String messageTemplate, Object... params) {
        this.component = component;
        this.username = Permissions.getAuthenticatedUserName();
        this.message = String.format(messageTemplate, params);
    }
}
