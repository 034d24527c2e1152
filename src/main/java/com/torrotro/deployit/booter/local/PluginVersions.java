package com.torrotro.deployit.booter.local;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The components of the running program that keep data in the repository, with their versions.
 */
public class PluginVersions {

    private static final Map<String, String> versions = new ConcurrentHashMap<String, String>();

    private PluginVersions() {
    }

    public static void register(String component, String version) {
        versions.put(component, version);
    }

    public static Set<String> getRegisteredPlugins() {
        return Collections.unmodifiableSet(versions.keySet());
    }

    /**
     * @return null for a component that is not registered
     */
    public static String getVersionFor(String component) {
        return versions.get(component);
    }
}
