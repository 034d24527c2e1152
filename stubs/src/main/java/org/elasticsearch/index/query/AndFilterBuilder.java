// Stand-in for Elasticsearch 1.x org.elasticsearch.index.query.AndFilterBuilder: matches when all its filters do.
package org.elasticsearch.index.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elasticsearch.search.SearchHit;

public class AndFilterBuilder implements FilterBuilder {

    private final List<FilterBuilder> filters;

    public AndFilterBuilder(FilterBuilder... filters) {
        this.filters = new ArrayList<FilterBuilder>(Arrays.asList(filters));
    }

    public AndFilterBuilder add(FilterBuilder filter) {
        filters.add(filter);
        return this;
    }

    @Override
    public boolean matches(SearchHit hit) {
        for (FilterBuilder filter : filters) {
            if (!filter.matches(hit)) {
                return false;
            }
        }
        return true;
    }
}
