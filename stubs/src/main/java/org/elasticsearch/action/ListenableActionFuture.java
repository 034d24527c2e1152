// Stand-in for Elasticsearch 1.x org.elasticsearch.action.ListenableActionFuture: the stand-in runs each
// request when it is executed, so the future is already done.
package org.elasticsearch.action;

public class ListenableActionFuture<T> {

    private final T response;

    public ListenableActionFuture(T response) {
        this.response = response;
    }

    public T actionGet() {
        return response;
    }
}
