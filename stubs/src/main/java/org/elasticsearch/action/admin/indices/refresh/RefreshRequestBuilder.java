// Stand-in for Elasticsearch 1.x org.elasticsearch.action.admin.indices.refresh.RefreshRequestBuilder. The
// stand-in's searches see every write at once, so a refresh has nothing left to do.
package org.elasticsearch.action.admin.indices.refresh;

import org.elasticsearch.action.ListenableActionFuture;

public class RefreshRequestBuilder {

    public ListenableActionFuture<RefreshResponse> execute() {
        return new ListenableActionFuture<RefreshResponse>(new RefreshResponse());
    }
}
