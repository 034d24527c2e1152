// Stand-in for Elasticsearch 1.x org.elasticsearch.index.query.QueryBuilders: match-all, filtered and query-string queries.
package org.elasticsearch.index.query;

import org.elasticsearch.search.SearchHit;

public class QueryBuilders {

    public static QueryBuilder matchAllQuery() {
        return new QueryBuilder() {
            @Override
            public boolean matches(SearchHit hit) {
                return true;
            }
        };
    }

    public static QueryBuilder filteredQuery(final QueryBuilder query, final FilterBuilder filter) {
        return new QueryBuilder() {
            @Override
            public boolean matches(SearchHit hit) {
                // A null query throws here, while Elasticsearch treats a missing query as
                // match-all.
                return query.matches(hit) && (filter == null || filter.matches(hit));
            }
        };
    }

    public static QueryStringQueryBuilder queryString(String queryString) {
        return new QueryStringQueryBuilder(queryString);
    }
}
