// Stand-in for Elasticsearch 1.x org.elasticsearch.index.query.FilterBuilder: here a filter is the test it
// applies to each stored document.
package org.elasticsearch.index.query;

import org.elasticsearch.search.SearchHit;

public interface FilterBuilder {

    boolean matches(SearchHit hit);
}
