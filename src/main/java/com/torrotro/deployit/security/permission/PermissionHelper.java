package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.security.PermissionEnforcer;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Static access to the PermissionEnforcer's checks for code that is not a bean, such as servlet
 * filters. The helper built last decides the enforcer.
 */
@Component
public class PermissionHelper {

    private static final AtomicReference<PermissionEnforcer> ENFORCER = new AtomicReference<PermissionEnforcer>();

    @Autowired
    public PermissionHelper(PermissionEnforcer permissionEnforcer) {
        ENFORCER.set(permissionEnforcer);
    }

    public static boolean isCurrentUserAdmin() {
        return ENFORCER.get().isCurrentUserAdmin();
    }
}
