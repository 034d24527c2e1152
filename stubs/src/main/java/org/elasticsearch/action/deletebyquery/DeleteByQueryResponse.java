// Stand-in for Elasticsearch 1.x org.elasticsearch.action.deletebyquery.DeleteByQueryResponse (no member is read).
package org.elasticsearch.action.deletebyquery;

public class DeleteByQueryResponse {
}
