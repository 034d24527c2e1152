package com.torrotro.deployit.repository;

import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Map;

/**
 * The CIs read so far, by node identifier, so that a node reached twice in one read gives the
 * same instance. The thread's context lives while it is held; the last release drops it.
 */
public class NodeReaderContext {

    private static final ThreadLocal<NodeReaderContext> CURRENT = new ThreadLocal<NodeReaderContext>();

    private final Map<String, ConfigurationItem> items = Maps.newHashMap();
    private int holds;

    public static NodeReaderContext get() {
        NodeReaderContext context = CURRENT.get();
        if (context == null) {
            context = new NodeReaderContext();
            CURRENT.set(context);
        }
        return context;
    }

    public NodeReaderContext hold() {
        holds++;
        return this;
    }

    public void release() {
        if (--holds <= 0 && CURRENT.get() == this) {
            CURRENT.remove();
        }
    }

    public boolean hasItem(String uuid) {
        return items.containsKey(uuid);
    }

    public ConfigurationItem get(String uuid) {
        return items.get(uuid);
    }

    public void put(String uuid, ConfigurationItem item) {
        items.put(uuid, item);
    }
}
