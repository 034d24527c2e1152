// Stand-in for Elasticsearch 1.x org.elasticsearch.action.index.IndexRequestBuilder: stores a JSON document
// under its type and id (a new id when none is given), replacing one with the same id.
package org.elasticsearch.action.index;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.client.Client;

public class IndexRequestBuilder {

    private final Client client;
    private final String index;
    private final String type;
    private final String id;
    private String source;

    public IndexRequestBuilder(Client client, String index, String type, String id) {
        this.client = client;
        this.index = index;
        this.type = type;
        this.id = id;
    }

    public IndexRequestBuilder setSource(String source) {
        this.source = source;
        return this;
    }

    public ListenableActionFuture<IndexResponse> execute() {
        client.index(index, type, id, source);
        return new ListenableActionFuture<IndexResponse>(new IndexResponse());
    }
}
