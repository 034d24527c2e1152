/*
 * Turns a SearchParameters object into a JCR-SQL2 query over deployit:configurationItem nodes and
 * wraps it in a QueryTemplate with bound values and paging. createTemplate runs the condition
 * creators in a fixed order, which fill the shared joins buffer and conditions list. It then
 * renders every Condition, ANDed together, into the query string and binds the values of each
 * parameterised condition. Name and path conditions inline quoted literals, while the others refer
 * to $-named parameters. State only accumulates, so a second createTemplate call on one instance
 * would append the same joins and conditions again.
 */
package com.torrotro.deployit.repository;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.jcr.JcrQueryTemplate;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class builds the query used to retrieve configuration items from the repository.
 */
public class SearchQueryBuilder {

    /**
     * Alias of the main node; used by SELECT, ORDER BY and most conditions, and public so callers
     * can read that selector from results.
     */
    public static final String CI_SELECTOR_NAME = "ci";
    private static final String EQUALITY_OPERATOR = "=";
    private static final String LIKE_OPERATOR = "LIKE";

    /**
     * Marker operators that Condition.build matches to choose a literal format instead of a "field
     * operator $parameter" comparison.
     */
    private static final String NAME_IS_OPERATOR = "NAME_IS";
    private static final String NAME_LIKE_OPERATOR = "NAME_LIKE";
    private static final String ISCHILDNODE_OPERATOR = "ISCHILDNODE";
    private static final String ISDESCENDANTNODE_OPERATOR = "ISDESCENDANTNODE";

    private static final String CONTAINS_OPERATOR = "CONTAINS";

    private final SearchParameters parameters;
    private final StringBuilder joins;
    private final List<Condition> conditions;

    /**
     * Numbers the join aliases referenced1, referenced2 and so on; it advances only after a CI
     * reference join has been added.
     */
    private int nextSelectorId = 1;

    public SearchQueryBuilder(SearchParameters parameters) {
        this.parameters = parameters;
        this.joins = new StringBuilder();
        this.conditions = Lists.newArrayList();
    }


    /**
     * Default path, producing JcrQueryTemplate instances; a subclass or test can pass its own
     * factory to the overload below.
     */
    protected QueryTemplate createTemplate() {
        return createTemplate(new QueryTemplateFactory() {
            @Override
            public QueryTemplate createTemplate(final String query) {
                return new JcrQueryTemplate(query);
            }

            public QueryTemplate createTemplate(final String query, final Map<String, Object> parameters) {
                return new JcrQueryTemplate(query, parameters);
            }
        });
    }

    /**
     * Conditions must exist before the string is rendered and before parameters are bound, because
     * both steps iterate the same list.
     */
    protected QueryTemplate createTemplate(QueryTemplateFactory factory) {

        createJoinsAndConditions();

        String queryString = constructQueryString();

        QueryTemplate template = factory.createTemplate(queryString);

        addParameters(template);

        template.setResultsPerPage(parameters.getResultsPerPage());
        template.setPage(parameters.getPage());
        template.setDepth(parameters.getDepth());

        return template;
    }

    private String constructQueryString() {
        StringBuilder builder = new StringBuilder();

        // With only a name condition the result reads: SELECT ci.* FROM
        // [deployit:configurationItem] AS ci WHERE (NAME(ci) = 'x') ORDER BY NAME(ci).
        builder.append("SELECT ").append(CI_SELECTOR_NAME).append(".* ");
        builder.append("FROM [deployit:configurationItem] AS ").append(CI_SELECTOR_NAME);

        // Each join fragment starts with a space and must come before WHERE; the buffer is empty
        // when no CI reference property was queried.
        builder.append(joins.toString());
        // Without conditions no WHERE clause is emitted, so every configuration item matches,
        // still ordered by name.
        if (!conditions.isEmpty()) {
            builder.append(" WHERE ").append(Joiner.on(" AND ").join(Collections2.transform(conditions, new Function<Condition, String>() {
                @Override
                public String apply(Condition input) {
                    return input.build();
                }
            })));
        }
        builder.append(" ORDER BY NAME(").append(CI_SELECTOR_NAME).append(")");

        logger.trace("Query string built: {}", builder.toString());
        return builder.toString();
    }


    private void addParameters(QueryTemplate query) {
        for (Condition condition : conditions) {
            // Name and path conditions do not use parameters but are inlined
            if (condition.parameter == null) continue;
            // Keys match the names build emits: prefix "property0_" with one value binds
            // "property0_0", read in the query as $property0_0.
            for (int i = 0; i < condition.values.length; i++) {
                String key = condition.parameter + i;
                Object value = condition.values[i];
                query.setParameter(key, value);
                logger.trace("Bound {} to {}", key, value); // SUPPRESS CHECKSTYLE since logging
            }


        }
    }

    /**
     * Order matters: property conditions take their parameter prefix from conditions.size(), so
     * conditions added earlier shift that number; each prefix stays unique because the list only
     * grows.
     */
    private void createJoinsAndConditions() {
        createConditionForParent();
        createConditionForAncestor();
        createConditionForName();
        createConditionForConfigurationItemTypeName();
        createConditionForDate();
        createConditionsForProperties();
        createConditionsForTextSearch();
    }

    private void createConditionForConfigurationItemTypeName() {
        // Matching includes every registered subtype; a type with two subtypes yields three
        // values, ORed inside one clause.
        if (this.parameters.getType() != null) {
            List<String> types = Lists.newArrayList();
            types.add(parameters.getType().toString());
            for (Type subtype : DescriptorRegistry.getSubtypes(parameters.getType())) {
                types.add(subtype.toString());
            }

            // Bound as _configurationItemTypeName0, _configurationItemTypeName1 and so on, in the
            // order the types were collected.
            conditions.add(Condition.from(CI_SELECTOR_NAME, "$configuration.item.type", "_configurationItemTypeName", EQUALITY_OPERATOR, false, types.toArray(new Object[types.size()])));
        }
    }


    private void createConditionForParent() {
        // Null or whitespace-only parents are ignored; the untrimmed value gets a leading slash,
        // so "Infrastructure" becomes "/Infrastructure".
        if (!Strings.nullToEmpty(parameters.getParent()).trim().isEmpty()) {
            String parent = Strings.nullToEmpty(parameters.getParent());
            if (!parent.startsWith("/")) {
                parent = "/" + parent;
            }
            conditions.add(Condition.isChildNode(CI_SELECTOR_NAME, parent));
        }
    }

    private void createConditionForAncestor() {
        // Same handling as the parent, but matches nodes at any depth below the path instead of
        // direct children only.
        if (!Strings.nullToEmpty(parameters.getAncestor()).trim().isEmpty()) {
            String ancestor = Strings.nullToEmpty(parameters.getAncestor());
            if (!ancestor.startsWith("/")) {
                ancestor = "/" + ancestor;
            }
            conditions.add(Condition.isDescendantNode(CI_SELECTOR_NAME, ancestor));
        }
    }


    private void createConditionForName() {
        if (!Strings.nullToEmpty(parameters.getName()).trim().isEmpty()) {
            // A % makes the name a pattern; nameLike lowercases it and compares against
            // LOWER(NAME(ci)), so patterns ignore case while exact names do not.
            if (parameters.getName().contains("%")) {
                conditions.add(Condition.nameLike(CI_SELECTOR_NAME, parameters.getName()));
            } else {
                conditions.add(Condition.nameIs(CI_SELECTOR_NAME, parameters.getName()));
            }
        }
    }

    private void createConditionForDate() {
        if (parameters.getBefore() != null) {
            // Keeps items modified at or before the given value, bound as _before0.
            conditions.add(Condition.from(CI_SELECTOR_NAME, "$lastModified", "_before", "<=", parameters.getBefore()));
        }

    }

    private void createConditionsForProperties() {
        for (Map.Entry<String, String> entry : parameters.getProperties().entrySet()) {
            createConditionForProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Reference properties become a join plus path and name conditions; all others fall through to
     * a parameterised match named "property" plus the current condition count.
     */
    private void createConditionForProperty(String propertyName, String propertyValue) {
        checkPropertyName(propertyName);
        // Handle reference lookups
        if (parameters.getType() != null) {
            // Reference handling needs a known type with a descriptor; without one, even a CI
            // property is compared as a plain value.
            Descriptor descriptor = DescriptorRegistry.getDescriptor(parameters.getType());
            if (descriptor != null) {
                PropertyDescriptor d = descriptor.getPropertyDescriptor(propertyName);

                // If the property is a type we have to generate a join else it is sufficient to handle it by jcr
                if (d != null) {
                    if (d.getKind() == PropertyKind.CI) {

                        // Each reference property gets its own alias, so two reference filters
                        // join the CI table twice under different names.
                        String selectorName = "referenced" + nextSelectorId;

                        // Create the join
                        joins.append(" INNER JOIN [deployit:configurationItem] AS " + selectorName + " ON " + CI_SELECTOR_NAME + ".[" + propertyName + "] = " + selectorName + ".[jcr:uuid]");

                        // Add the reference lookup as a join with the fact that the type makes no sense at this point when a reference is specified
                        int lastSlash = propertyValue.lastIndexOf('/');
                        // The value must be an ID with a slash: "Infrastructure/host1" gives the
                        // parent path from "Infrastructure" and the name "host1".
                        Preconditions.checkArgument(lastSlash != -1, propertyValue + " is a ID but does not contain a slash (/)");
                        String parent = JcrPathHelper.getAbsolutePathFromId(propertyValue.substring(0, lastSlash));
                        String name = propertyValue.substring(lastSlash + 1);

                        // Both conditions target the joined alias and carry no parameter, so
                        // addParameters binds nothing for them.
                        conditions.add(Condition.isChildNode(selectorName, parent));
                        conditions.add(Condition.nameIs(selectorName, name));
                        // Advancing only here keeps aliases consecutive; the return skips the
                        // plain match below.
                        nextSelectorId++;
                        return;
                    } else if (d.getKind() == PropertyKind.SET_OF_CI
                            || d.getKind() == PropertyKind.LIST_OF_CI) {
                        // Collection-of-CI properties cannot be expressed through this join, so
                        // the query is refused outright.
                        throw new IllegalArgumentException("Cannot query property " + d + " because it is of type SET_OF_CIS");
                    }
                }
            }
        }

        // Handle normal lookup
        conditions.add(Condition.match(CI_SELECTOR_NAME, propertyName, "property" + conditions.size() + "_", propertyValue));
    }

    private static String checkPropertyName(String propertyName) {
        // Property names are placed inside [ ] brackets, so a closing bracket is refused; a null
        // name passes as empty and is returned as null.
        Preconditions.checkArgument(Strings.nullToEmpty(propertyName).indexOf(']') == -1, "Invalid property name: %s", propertyName);
        return propertyName;
    }


    private void createConditionsForTextSearch() {
        // Separate counter, so text search keys run textSearch0_0, textSearch1_0 regardless of
        // other conditions.
        int count = 0;
        for (Map.Entry<String, String> query : parameters.getTextSearchQueries().entrySet()) {
            conditions.add(Condition.textSearch(checkPropertyName(query.getKey()), query.getValue(), "textSearch" + count + "_"));
            count++;
        }
    }

    /**
     * One parenthesised WHERE clause; a null parameter marks it as inlined and skipped during
     * binding.
     */
    private static class Condition {
        String selector;
        String field;
        String operator;
        String parameter;
        /**
         * Each value yields one alternative in build, ORed together; index i also suffixes the
         * parameter name.
         */
        Object[] values;
        boolean caseInsensitive;

        private static final String NAME_IS_FORMAT = "NAME(%s) = '%s'";
        private static final String NAME_LIKE_FORMAT = "LOWER(NAME(%s)) LIKE '%s'";
        private static final String ISCHILDNODE_FORMAT = "ISCHILDNODE(%s, ['%s'])";
        private static final String ISDESCENDANTNODE_FORMAT = "ISDESCENDANTNODE(%s, ['%s'])";

        private static final String CONTAINS_FORMAT = "contains(%s.[%s], $%s)";

        private static final String CASE_SENSITIVE = "%s.[%s] %s $%s";
        private static final String CASE_INSENSITIVE = "LOWER(%s.[%s]) %s $%s";

        /**
         * For two type values this builds "(ci.[$configuration.item.type] =
         * $_configurationItemTypeName0 OR ci.[$configuration.item.type] =
         * $_configurationItemTypeName1)".
         */
        String build() {
            StringBuilder conditionString = new StringBuilder();
            conditionString.append("(");

            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    conditionString.append(" OR ");
                }
                // Inlined operators put the escaped value itself into the text, so their values
                // must be Strings.
                if (operator.equals(NAME_IS_OPERATOR)) {
                    conditionString.append(String.format(NAME_IS_FORMAT, selector, escapeSingleQuote(values[i])));
                } else if (operator.equals(NAME_LIKE_OPERATOR)) {
                    conditionString.append(String.format(NAME_LIKE_FORMAT, selector, escapeSingleQuote(values[i])));
                } else if (operator.equals(ISCHILDNODE_OPERATOR)) {
                    conditionString.append(String.format(ISCHILDNODE_FORMAT, selector, escapeSingleQuote(values[i])));
                } else if (operator.equals(ISDESCENDANTNODE_OPERATOR)) {
                    conditionString.append(String.format(ISDESCENDANTNODE_FORMAT, selector, escapeSingleQuote(values[i])));
                } else if (operator.equals(CONTAINS_OPERATOR)) {
                    // Full-text search against the named property, with the search text always
                    // passed as a parameter.
                    conditionString.append(String.format(CONTAINS_FORMAT, selector, field, parameter + i));
                } else {
                    // Fallback for =, LIKE and <=; the case-insensitive form wraps the field in
                    // LOWER to match values already lowercased by match.
                    conditionString.append(String.format((caseInsensitive ? CASE_INSENSITIVE : CASE_SENSITIVE), selector, field, operator, parameter + i));
                }

            }

            conditionString.append(")");

            return conditionString.toString();
        }

        private String escapeSingleQuote(Object value) {
            // Doubling quotes keeps a name like O'Brien inside its SQL literal: 'O''Brien'.
            return ((String) value).replaceAll("'", "''");
        }

        /**
         * "web%" becomes LIKE with value "web%" compared to LOWER(field); "web" stays an exact,
         * case-sensitive equality.
         */
        static Condition match(String selector, String field, String parameter, String value) {
            String operator;
            boolean caseInsensitive;
            if (value.contains("%")) {
                operator = LIKE_OPERATOR;
                caseInsensitive = true;
                value = value.toLowerCase();
            } else {
                operator = EQUALITY_OPERATOR;
                caseInsensitive = false;
            }
            return from(selector, field, parameter, operator, caseInsensitive, value);
        }

        static Condition nameIs(String selector, String value) {
            // Name and path factories pass no field or parameter, since their value is inlined by
            // build.
            return from(selector, null, null, NAME_IS_OPERATOR, false, value);
        }

        static Condition nameLike(String selector, String value) {
            return from(selector, null, null, NAME_LIKE_OPERATOR, false, value.toLowerCase());
        }

        static Condition isChildNode(String selector, String value) {
            return from(selector, null, null, ISCHILDNODE_OPERATOR, false, value);
        }

        static Condition isDescendantNode(String selector, String value) {
            return from(selector, null, null, ISDESCENDANTNODE_OPERATOR, false, value);
        }

        static Condition textSearch(String property, String textQuery, String parameterName) {
            return from(CI_SELECTOR_NAME, property, parameterName, CONTAINS_OPERATOR, false, textQuery);
        }


        /**
         * Single-value, case-sensitive shortcut used for the date condition.
         */
        static Condition from(String selector, String field, String parameter, String operator, Object value) {
            return from(selector, field, parameter, operator, false, value);
        }

        /**
         * Varargs lets one condition carry several alternatives, as the type condition does with
         * its subtypes.
         */
        static Condition from(String selector, String field, String parameter, String operator, boolean caseInsensitive, Object... values) {
            Condition condition = new Condition();
            condition.selector = selector;
            condition.field = field;
            condition.parameter = parameter;
            condition.operator = operator;
            condition.caseInsensitive = caseInsensitive;
            condition.values = values;
            return condition;
        }
    }

    /**
     * Only trace output: the built query and each bound parameter.
     */
    private static final Logger logger = LoggerFactory.getLogger(SearchQueryBuilder.class);
}
