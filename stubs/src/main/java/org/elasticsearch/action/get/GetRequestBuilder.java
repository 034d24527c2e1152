// Stand-in for Elasticsearch 1.x org.elasticsearch.action.get.GetRequestBuilder: a document by id; a null type
// looks in every type of the index.
package org.elasticsearch.action.get;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.client.Client;

public class GetRequestBuilder {

    private final Client client;
    private final String index;
    private final String type;
    private final String id;

    public GetRequestBuilder(Client client, String index, String type, String id) {
        this.client = client;
        this.index = index;
        this.type = type;
        this.id = id;
    }

    public ListenableActionFuture<GetResponse> execute() {
        return new ListenableActionFuture<GetResponse>(new GetResponse(client.get(index, type, id)));
    }
}
