// Stand-in for Elasticsearch 1.x org.elasticsearch.action.deletebyquery.DeleteByQueryRequestBuilder: deletes
// every document of the indices that the query matches.
package org.elasticsearch.action.deletebyquery;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilder;

public class DeleteByQueryRequestBuilder {

    private final Client client;
    private final String[] indices;
    private QueryBuilder query;

    public DeleteByQueryRequestBuilder(Client client, String... indices) {
        this.client = client;
        this.indices = indices;
    }

    public DeleteByQueryRequestBuilder setQuery(QueryBuilder query) {
        this.query = query;
        return this;
    }

    public ListenableActionFuture<DeleteByQueryResponse> execute() {
        client.deleteByQuery(query, indices);
        return new ListenableActionFuture<DeleteByQueryResponse>(new DeleteByQueryResponse());
    }
}
