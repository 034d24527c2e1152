// Stand-in for Elasticsearch 1.x org.elasticsearch.search.SearchHit: one stored document (type, id, source).
package org.elasticsearch.search;

import java.util.Collections;
import java.util.Map;

public class SearchHit {

    private final String type;
    private final String id;
    private final String sourceAsString;
    private final Map<String, Object> source;

    public SearchHit(String type, String id, String sourceAsString, Map<String, Object> source) {
        this.type = type;
        this.id = id;
        this.sourceAsString = sourceAsString;
        // Callers cannot change this map, and a put throws, while Elasticsearch hands out a map
        // callers may change.
        this.source = Collections.unmodifiableMap(source);
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getSourceAsString() {
        return sourceAsString;
    }

    public Map<String, Object> getSource() {
        return source;
    }
}
