// Stand-in for Elasticsearch 1.x org.elasticsearch.node.Node: an embedded local node. Its documents live in
// its Client, kept under <path.data>/<cluster.name>; with index.store.type "memory" nothing is written.
// No HTTP port is opened (http.* settings have no effect).
package org.elasticsearch.node;

import java.io.File;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.ImmutableSettings;

public class Node {

    private final Client client;
    private volatile boolean closed;

    public Node(ImmutableSettings settings) {
        File dataDir = null;
        if (!"memory".equals(settings.get("index.store.type", null))) {
            dataDir = new File(settings.get("path.data", "data"), settings.get("cluster.name", "elasticsearch"));
        }
        this.client = new Client(dataDir);
    }

    public Client client() {
        return client;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
        client.close();
    }
}
