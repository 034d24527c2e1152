// Stand-in for Elasticsearch 1.x org.elasticsearch.action.index.IndexResponse (no member is read).
package org.elasticsearch.action.index;

public class IndexResponse {
}
