/*
 * Builds a parameterised JCR-SQL2 query from a statement string, named bind values and optional
 * paging. Callers set parameters, page, page size and depth through the chained setters, then call
 * createQuery with a live session. createQuery binds every stored parameter, converting each Java
 * object to a JCR Value, and then applies limit and offset. Depth is only stored and returned
 * through getDepth.
 */
package com.torrotro.deployit.jcr;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.torrotro.deployit.repository.QueryTemplate;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Map;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcrQueryTemplate implements QueryTemplate {

	private final String queryString;
	/**
	 * A linked map keeps values bound in insertion order, and setting an existing key again
	 * replaces its value.
	 */
	private final Map<String, Object> parameters = Maps.newLinkedHashMap();
	private long page = 0;
	/**
	 * A page size of 0, the default, means no paging: addPagingInfo leaves the limit and offset
	 * unset.
	 */
	private long resultsPerPage = 0;
	private int depth = Integer.MAX_VALUE;

	public JcrQueryTemplate(String query) {
		this.queryString = query;
	}

	public JcrQueryTemplate(String query, Map<String, Object> params) {
		this.queryString = query;
		// A null or empty map leaves the template with no parameters.
		if (params != null && !params.isEmpty()) {
			this.parameters.putAll(params);
		}
	}

	@Override
	public QueryTemplate setParameter(String key, Object value) {
		parameters.put(key, value);
		return this;
	}

	@Override
	public QueryTemplate setPage(long page) {
		this.page = page;
		return this;
	}

	@Override
	public QueryTemplate setResultsPerPage(long resultsPerPage) {
		this.resultsPerPage = resultsPerPage;
		return this;
	}

	@Override
	public QueryTemplate setDepth(int depth) {
		this.depth = depth;
		return this;
	}

	@VisibleForTesting
	String getQueryString() {
		return queryString;
	}

	public Query createQuery(Session session) throws RepositoryException {
		QueryManager qm = session.getWorkspace().getQueryManager();
		// Every parameter key must name a bind variable in this statement, or bindValue on it
		// fails.
		Query query = qm.createQuery(queryString, Query.JCR_SQL2);
		addBindings(session.getValueFactory(), query);
		addPagingInfo(query);
		logger.trace("JCR query built: {}", query.getStatement());
		return query;
	}

	private void addBindings(ValueFactory valueFactory, Query query) throws RepositoryException {
		for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
			query.bindValue(parameter.getKey(), toValue(valueFactory, parameter.getValue()));
		}
	}

	@VisibleForTesting
	void addPagingInfo(Query query) {
		if (resultsPerPage > 0) {
			query.setLimit(resultsPerPage);
			// Page numbers start at 0, so page 2 with 10 results per page gives limit 10 and
			// offset 20.
			query.setOffset(page * resultsPerPage);
		}
	}


	/**
	 * Only the listed types are mapped; an Integer or Float is rejected, and a null value passes
	 * every instanceof test and fails on getClass in the final branch.
	 */
	private static Value toValue(ValueFactory factory, Object valueObject) throws RepositoryException {
		if (valueObject instanceof String) {
			return factory.createValue((String) valueObject);
		} else if (valueObject instanceof Calendar) {
			return factory.createValue((Calendar) valueObject);
		} else if (valueObject instanceof BigDecimal) {
			return factory.createValue((BigDecimal) valueObject);
		} else if (valueObject instanceof Binary) {
			return factory.createValue((Binary) valueObject);
		} else if (valueObject instanceof Boolean) {
			return factory.createValue(((Boolean) valueObject).booleanValue());
		} else if (valueObject instanceof Double) {
			return factory.createValue(((Double) valueObject).doubleValue());
		} else if (valueObject instanceof Long) {
			return factory.createValue(((Long) valueObject).longValue());
		} else if (valueObject instanceof Node) {
			return factory.createValue((Node) valueObject);
		} else {
			throw new IllegalArgumentException("Unsupported value type for JCR query: " + valueObject.getClass().getName());
		}
	}

	@Override
	public String toString() {
		return "JcrQueryTemplate [queryString=" + queryString + ", parameters=" + parameters + ", page=" + page + ", resultsPerPage=" + resultsPerPage +
				", depth = " + depth + "]";
	}

	@Override
	public int getDepth() {
		return depth;
	}

	private final static Logger logger = LoggerFactory.getLogger(JcrQueryTemplate.class);
}
