package com.torrotro.deployit.repository;

/**
 * A CI id is its node path below the root without the leading slash: "Applications/app" is stored
 * at "/Applications/app".
 */
public class JcrPathHelper {

    private JcrPathHelper() {
    }

    public static String getAbsolutePathFromId(String id) {
        return id.startsWith("/") ? id : "/" + id;
    }

    public static String getIdFromAbsolutePath(String absolutePath) {
        return absolutePath.startsWith("/") ? absolutePath.substring(1) : absolutePath;
    }
}
