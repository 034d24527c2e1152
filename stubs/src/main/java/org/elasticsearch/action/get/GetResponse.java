// Stand-in for Elasticsearch 1.x org.elasticsearch.action.get.GetResponse.
package org.elasticsearch.action.get;

import org.elasticsearch.search.SearchHit;

public class GetResponse {

    private final SearchHit document;

    public GetResponse(SearchHit document) {
        this.document = document;
    }

    public boolean isExists() {
        return document != null;
    }

    public String getId() {
        // Throws when nothing was found, where Elasticsearch still returns the requested id.
        return document.getId();
    }

    public String getSourceAsString() {
        return document.getSourceAsString();
    }
}
