/*
 * Converts a String-to-String map to and from a JCR property. writeMap escapes each key and writes
 * one string per entry in the map's iteration order. readMap unescapes the keys and rebuilds a
 * LinkedHashMap in stored order.
 */
package com.torrotro.deployit.jcr;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

/**
 * A map is stored as a multi-valued string property of "key=value" entries. A '=' or '\' in a
 * key is escaped with '\'; the value is taken as it is.
 */
public class JcrUtils {

    private JcrUtils() {
    }

    public static Map<String, String> readMap(Property property) throws RepositoryException {
        Map<String, String> map = Maps.newLinkedHashMap();
        // A single-valued property is read as a map with one entry.
        Value[] values = property.isMultiple() ? property.getValues() : new Value[]{property.getValue()};
        for (Value value : values) {
            String entry = value.getString();
            StringBuilder key = new StringBuilder();
            int i = 0;
            for (; i < entry.length() && entry.charAt(i) != '='; i++) {
                // A backslash makes the next character literal, so "a\=b=c" gives key "a=b" and
                // value "c"; a trailing backslash is kept as it is.
                if (entry.charAt(i) == '\\' && i + 1 < entry.length()) {
                    i++;
                }
                key.append(entry.charAt(i));
            }
            // The value is everything after the first unescaped '=', so it may itself contain '='.
            // An entry with no '=' maps its whole text to "". A repeated key keeps its last value.
            map.put(key.toString(), i < entry.length() ? entry.substring(i + 1) : "");
        }
        return map;
    }

    public static void writeMap(Node node, String propertyName, Map<String, String> map) throws RepositoryException {
        String[] entries = new String[map.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            entries[i++] = entry.getKey().replace("\\", "\\\\").replace("=", "\\=") + "=" + entry.getValue();
        }
        // JCR refuses an array of values on an existing single-valued property, so such a property
        // is removed first.
        if (node.hasProperty(propertyName) && !node.getProperty(propertyName).isMultiple()) {
            node.getProperty(propertyName).remove();
        }
        node.setProperty(propertyName, entries);
    }
}
