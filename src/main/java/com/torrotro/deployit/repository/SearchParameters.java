/*
 * Collects search criteria through chained setters that return this, and its getters hand the
 * collected values to the query builder.
 */
package com.torrotro.deployit.repository;

import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Calendar;
import java.util.Map;

/**
 * What a search asks for; unset criteria do not filter. SearchQueryBuilder turns it into a query.
 */
public class SearchParameters {

    private Type type;
    private String parent;
    private String ancestor;
    private String name;
    private Calendar before;
    /**
     * The linked maps keep insertion order, and adding a name a second time replaces its value;
     * the getters return these live maps, so callers can add entries through them.
     */
    private final Map<String, String> properties = Maps.newLinkedHashMap();
    /**
     * Nothing in this class adds to this map; it is filled only through the map that
     * getTextSearchQueries returns.
     */
    private final Map<String, String> textSearchQueries = Maps.newLinkedHashMap();
    private long resultsPerPage;
    private long page;
    /**
     * Depth starts at Integer.MAX_VALUE rather than 0, so a search that never calls setDepth keeps
     * the largest int value.
     */
    private int depth = Integer.MAX_VALUE;

    public SearchParameters setType(Type type) {
        this.type = type;
        return this;
    }

    public SearchParameters setParent(String parent) {
        this.parent = parent;
        return this;
    }

    public SearchParameters setAncestor(String ancestor) {
        this.ancestor = ancestor;
        return this;
    }

    public SearchParameters setName(String name) {
        this.name = name;
        return this;
    }

    public SearchParameters setDepth(int depth) {
        this.depth = depth;
        return this;
    }

    public SearchParameters addProperty(String name, String value) {
        properties.put(name, value);
        return this;
    }

    public Type getType() {
        return type;
    }

    public String getParent() {
        return parent;
    }

    public String getAncestor() {
        return ancestor;
    }

    public String getName() {
        return name;
    }

    public Calendar getBefore() {
        return before;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Map<String, String> getTextSearchQueries() {
        return textSearchQueries;
    }

    public long getResultsPerPage() {
        return resultsPerPage;
    }

    public long getPage() {
        return page;
    }

    public int getDepth() {
        return depth;
    }

    @Override
    public String toString() {
        // The date, text search queries and paging values are left out of this text.
        return "SearchParameters[type=" + type + ", parent=" + parent + ", ancestor=" + ancestor + ", name=" + name
                + ", properties=" + properties + ", depth=" + depth + "]";
    }
}
