// Stand-in for Elasticsearch 1.x org.elasticsearch.client.AdminClient.
package org.elasticsearch.client;

public class AdminClient {

    private final IndicesAdminClient indices = new IndicesAdminClient();

    public IndicesAdminClient indices() {
        return indices;
    }
}
