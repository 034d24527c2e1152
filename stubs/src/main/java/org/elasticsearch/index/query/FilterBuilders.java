// Stand-in for Elasticsearch 1.x org.elasticsearch.index.query.FilterBuilders: the and, type and term filters.
// A term matches a field's whole value (fields count as not analyzed), or one element of a list value.
package org.elasticsearch.index.query;

import org.elasticsearch.search.SearchHit;

public class FilterBuilders {

    public static AndFilterBuilder andFilter(FilterBuilder... filters) {
        return new AndFilterBuilder(filters);
    }

    public static FilterBuilder typeFilter(final String type) {
        return new FilterBuilder() {
            @Override
            public boolean matches(SearchHit hit) {
                return type.equals(hit.getType());
            }
        };
    }

    public static FilterBuilder termFilter(final String name, final Object value) {
        return new FilterBuilder() {
            @Override
            public boolean matches(SearchHit hit) {
                return QueryStringQueryBuilder.termMatches(hit.getSource().get(name), String.valueOf(value));
            }
        };
    }
}
