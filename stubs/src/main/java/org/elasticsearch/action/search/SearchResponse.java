// Stand-in for Elasticsearch 1.x org.elasticsearch.action.search.SearchResponse.
package org.elasticsearch.action.search;

import org.elasticsearch.search.SearchHits;

public class SearchResponse {

    private final SearchHits hits;

    public SearchResponse(SearchHits hits) {
        this.hits = hits;
    }

    public SearchHits getHits() {
        return hits;
    }
}
