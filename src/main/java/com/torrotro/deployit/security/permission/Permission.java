package com.torrotro.deployit.security.permission;

import com.google.common.base.Strings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A permission, known by its name. A global permission is granted on the global security node
 * only; the others on CIs too.
 */
public class Permission {

    private static final Map<String, Permission> BY_NAME = new ConcurrentHashMap<String, Permission>();

    static {
        // The platform's permissions register themselves as their class loads.
        try {
            Class.forName(PlatformPermissions.class.getName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private final String permissionName;
    private final boolean global;

    public Permission(String permissionName, boolean global) {
        this.permissionName = permissionName;
        this.global = global;
        BY_NAME.put(permissionName, this);
    }

    /**
     * The permission of that name, or null if none is known.
     */
    public static Permission find(String permissionName) {
        return BY_NAME.get(permissionName);
    }

    public String getPermissionName() {
        return permissionName;
    }

    /**
     * An empty id or "global" names the global security node.
     */
    public boolean isApplicableTo(String id) {
        return !global || Strings.isNullOrEmpty(id) || "global".equals(id);
    }

    @Override
    public String toString() {
        return permissionName;
    }
}
