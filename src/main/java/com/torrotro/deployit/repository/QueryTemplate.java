/*
 * Fluent query settings: every setter returns a QueryTemplate so calls can be chained, and the
 * depth can be read back.
 */
package com.torrotro.deployit.repository;

public interface QueryTemplate {

    QueryTemplate setParameter(String key, Object parameter);

    QueryTemplate setPage(long page);

    QueryTemplate setResultsPerPage(long resultsPerPage);

    QueryTemplate setDepth(int depth);

    int getDepth();
}
