// Stand-in for Elasticsearch 1.x org.elasticsearch.index.query.QueryStringQueryBuilder: the Lucene query-string
// syntax the callers write: field:value, field:"quoted value" (backslash escapes), ranges field:>=n, field:>n,
// field:<=n, field:<n, a bare value (matches any field), AND and OR. A value matches a field's whole value
// (fields count as not analyzed), or one element of a list; numerically when the field holds a number. A
// malformed query fails when the search runs.
package org.elasticsearch.index.query;

import java.util.Collection;

import org.elasticsearch.search.SearchHit;

public class QueryStringQueryBuilder implements QueryBuilder {

    private final String queryString;
    private QueryBuilder parsed;

    public QueryStringQueryBuilder(String queryString) {
        this.queryString = queryString;
    }

    @Override
    public boolean matches(SearchHit hit) {
        // The query is parsed only when the first document is tested, so a malformed query run
        // against no documents succeeds, while Elasticsearch rejects it regardless.
        if (parsed == null) {
            parsed = new Parser(queryString).parse();
        }
        return parsed.matches(hit);
    }

    static boolean termMatches(Object value, String term) {
        return matches(value, "=", term);
    }

    private static boolean matches(Object value, String op, String term) {
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                if (matches(element, op, term)) {
                    return true;
                }
            }
            return false;
        }
        if (value == null) {
            return false;
        }
        int c;
        if (value instanceof Number) {
            try {
                c = Double.compare(((Number) value).doubleValue(), Double.parseDouble(term));
            } catch (NumberFormatException e) {
                // A term that is not a number simply fails to match a number field, where
                // Elasticsearch, unless lenient, rejects the whole query.
                return false;
            }
        } else {
            c = value.toString().compareTo(term);
        }
        switch (op) {
            case ">=": return c >= 0;
            case ">": return c > 0;
            case "<=": return c <= 0;
            case "<": return c < 0;
            default: return c == 0;
        }
    }

    private static class Clause implements QueryBuilder {
        private final String field;
        private final String op;
        private final String term;

        Clause(String field, String op, String term) {
            this.field = field;
            this.op = op;
            this.term = term;
        }

        @Override
        public boolean matches(SearchHit hit) {
            if (field != null) {
                return QueryStringQueryBuilder.matches(hit.getSource().get(field), op, term);
            }
            for (Object value : hit.getSource().values()) {
                if (QueryStringQueryBuilder.matches(value, op, term)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static class Junction implements QueryBuilder {
        private final QueryBuilder left;
        private final QueryBuilder right;
        private final boolean and;

        Junction(QueryBuilder left, QueryBuilder right, boolean and) {
            this.left = left;
            this.right = right;
            this.and = and;
        }

        @Override
        public boolean matches(SearchHit hit) {
            return and ? left.matches(hit) && right.matches(hit) : left.matches(hit) || right.matches(hit);
        }
    }

    /**
     * AND binds closer than OR.
     */
    private static class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        QueryBuilder parse() {
            QueryBuilder query = and();
            while (keyword("OR")) {
                query = new Junction(query, and(), false);
            }
            // Two terms with no AND or OR between them fail here, while Lucene syntax joins them
            // with the default operator, OR.
            if (more()) {
                throw error("unexpected '" + s.charAt(pos) + "'");
            }
            return query;
        }

        private QueryBuilder and() {
            QueryBuilder query = clause();
            while (keyword("AND")) {
                query = new Junction(query, clause(), true);
            }
            return query;
        }

        private QueryBuilder clause() {
            String first = value(true);
            if (!s.startsWith(":", pos)) {
                return new Clause(null, "=", first);
            }
            pos++;
            for (String op : new String[]{">=", "<=", ">", "<"}) {
                if (s.startsWith(op, pos)) {
                    pos += op.length();
                    return new Clause(first, op, value(false));
                }
            }
            return new Clause(first, "=", value(false));
        }

        /**
         * A quoted string, or a word up to a space or quote (or colon, for a field name).
         */
        private String value(boolean field) {
            more();
            StringBuilder value = new StringBuilder();
            boolean quoted = s.startsWith("\"", pos);
            if (quoted) {
                pos++;
            }
            // Parentheses, the * and ? wildcards and a leading + or - stay part of the word, with
            // none of the meaning they have in Lucene syntax.
            while (pos < s.length() && (quoted ? s.charAt(pos) != '"'
                    : !Character.isWhitespace(s.charAt(pos)) && s.charAt(pos) != '"' && !(field && s.charAt(pos) == ':'))) {
                if (s.charAt(pos) == '\\' && pos + 1 < s.length()) {
                    pos++;
                }
                value.append(s.charAt(pos++));
            }
            if (quoted) {
                if (pos++ >= s.length()) {
                    throw error("missing closing quote");
                }
            } else if (value.length() == 0) {
                throw error("value expected");
            }
            return value.toString();
        }

        /**
         * Consumes the keyword if it comes next as a word of its own.
         */
        private boolean keyword(String keyword) {
            if (!more() || !s.startsWith(keyword, pos)) {
                return false;
            }
            int end = pos + keyword.length();
            if (end < s.length() && !Character.isWhitespace(s.charAt(end))) {
                return false;
            }
            pos = end;
            return true;
        }

        /**
         * Skips spaces; true when more of the query follows.
         */
        private boolean more() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
            return pos < s.length();
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("Failed to parse query [" + s + "]: " + message + " at " + pos);
        }
    }
}
