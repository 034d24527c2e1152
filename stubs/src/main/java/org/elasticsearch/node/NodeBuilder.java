// Stand-in for Elasticsearch 1.x org.elasticsearch.node.NodeBuilder: gathers settings and starts a local Node.
package org.elasticsearch.node;

import org.elasticsearch.common.settings.ImmutableSettings;

public class NodeBuilder {

    private final ImmutableSettings.Builder settings = new ImmutableSettings.Builder();

    public static NodeBuilder nodeBuilder() {
        return new NodeBuilder();
    }

    public ImmutableSettings.Builder settings() {
        return settings;
    }

    public NodeBuilder settings(ImmutableSettings settings) {
        this.settings.put(settings);
        return this;
    }

    public Node node() {
        return new Node(settings.build());
    }
}
