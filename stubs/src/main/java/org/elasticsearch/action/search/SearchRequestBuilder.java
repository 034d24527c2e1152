// Stand-in for Elasticsearch 1.x org.elasticsearch.action.search.SearchRequestBuilder: query, field sorts
// (a document without the field sorts last) and size (10 unless set, as in Elasticsearch).
package org.elasticsearch.action.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.SortOrder;

public class SearchRequestBuilder {

    private final Client client;
    private final String[] indices;
    private QueryBuilder query = QueryBuilders.matchAllQuery();
    private final Map<String, SortOrder> sorts = new LinkedHashMap<String, SortOrder>();
    private int size = 10;

    public SearchRequestBuilder(Client client, String... indices) {
        this.client = client;
        this.indices = indices;
    }

    public SearchRequestBuilder setQuery(QueryBuilder query) {
        this.query = query;
        return this;
    }

    public SearchRequestBuilder addSort(String field, SortOrder order) {
        sorts.put(field, order);
        return this;
    }

    public SearchRequestBuilder setSize(int size) {
        this.size = size;
        return this;
    }

    public ListenableActionFuture<SearchResponse> execute() {
        // The search runs on the caller's thread before execute returns, whereas Elasticsearch
        // sends the request and completes the future later.
        List<SearchHit> hits = new ArrayList<SearchHit>(client.search(query, indices));
        Collections.sort(hits, new Comparator<SearchHit>() {
            @Override
            public int compare(SearchHit h1, SearchHit h2) {
                for (Map.Entry<String, SortOrder> sort : sorts.entrySet()) {
                    Object v1 = h1.getSource().get(sort.getKey());
                    Object v2 = h2.getSource().get(sort.getKey());
                    int c = v1 == null || v2 == null ? Boolean.compare(v1 == null, v2 == null) : compareValues(v1, v2) * (sort.getValue() == SortOrder.DESC ? -1 : 1);
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            }
        });
        List<SearchHit> page = hits.subList(0, Math.min(size, hits.size()));
        return new ListenableActionFuture<SearchResponse>(new SearchResponse(new SearchHits(page.toArray(new SearchHit[page.size()]), hits.size())));
    }

    private static int compareValues(Object v1, Object v2) {
        if (v1 instanceof Number && v2 instanceof Number) {
            return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
        }
        return v1.toString().compareTo(v2.toString());
    }
}
