// Stand-in for Elasticsearch 1.x org.elasticsearch.client.IndicesAdminClient.
package org.elasticsearch.client;

import org.elasticsearch.action.admin.indices.refresh.RefreshRequestBuilder;

public class IndicesAdminClient {

    /**
     * The index names are ignored, unlike Elasticsearch.
     */
    public RefreshRequestBuilder prepareRefresh(String... indices) {
        return new RefreshRequestBuilder();
    }
}
