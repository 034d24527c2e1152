// Stand-in for Elasticsearch 1.x org.elasticsearch.search.SearchHits: the returned hits and the count of all matches.
package org.elasticsearch.search;

public class SearchHits {

    private final SearchHit[] hits;
    private final long totalHits;

    public SearchHits(SearchHit[] hits, long totalHits) {
        this.hits = hits;
        this.totalHits = totalHits;
    }

    public SearchHit[] getHits() {
        return hits;
    }

    public long getTotalHits() {
        return totalHits;
    }
}
