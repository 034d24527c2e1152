// Stand-in for Elasticsearch 1.x org.elasticsearch.index.query.QueryBuilder: here a query is the test it
// applies to each stored document.
package org.elasticsearch.index.query;

import org.elasticsearch.search.SearchHit;

public interface QueryBuilder {

    boolean matches(SearchHit hit);
}
