// Stand-in for Elasticsearch 1.x org.elasticsearch.search.sort.SortOrder.
package org.elasticsearch.search.sort;

public enum SortOrder {
    ASC, DESC
}
