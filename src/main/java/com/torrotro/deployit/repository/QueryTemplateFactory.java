/*
 * Creates a QueryTemplate for a named query, either bare or seeded with a parameter map.
 */
package com.torrotro.deployit.repository;

import java.util.Map;

public interface QueryTemplateFactory {

    QueryTemplate createTemplate(String queryName);

    QueryTemplate createTemplate(String queryName, Map<String, Object> queryParams);
}
