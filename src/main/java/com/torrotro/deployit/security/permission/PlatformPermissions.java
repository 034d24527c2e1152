/*
 * Holds the platform admin permission as a shared constant; the class cannot be instantiated.
 */
package com.torrotro.deployit.security.permission;

public class PlatformPermissions {

    private PlatformPermissions() {
    }

    public static final Permission ADMIN = new Permission("admin", true);
}
