// Stand-in for Elasticsearch 1.x org.elasticsearch.action.admin.indices.refresh.RefreshResponse (no member is read).
package org.elasticsearch.action.admin.indices.refresh;

public class RefreshResponse {
}
