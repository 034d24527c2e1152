/*
 * A Map<String, String> over a map of StringValues, with no copy of the wrapped map. AbstractMap
 * builds its read operations on entrySet. put stores the value as a new plain StringValue and
 * returns the old plain text.
 */
package com.torrotro.deployit.core;

import com.google.common.collect.Maps;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * A map of strings over the StringValues of a CI property, like AbstractStringView for maps.
 */
public class MapStringStringView<T extends StringValue> extends AbstractMap<String, String> {

    private final Map<String, T> wrapped;

    public MapStringStringView(Map<String, T> wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * A view stays as it is; plain strings become plain values. Null stays null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static MapStringStringView from(Map<String, String> map) {
        // An existing view is returned unchanged. Any other map is copied into a LinkedHashMap
        // that keeps its iteration order.
        if (map == null || map instanceof MapStringStringView) {
            return (MapStringStringView) map;
        }
        Map<String, StringValue> values = Maps.newLinkedHashMap();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            values.put(entry.getKey(), new StringValue(entry.getValue()));
        }
        return new MapStringStringView(values);
    }

    public Map<String, T> getWrapped() {
        return wrapped;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public MapStringStringView<T> encrypt() {
        // The lazy transformValues view is copied into a LinkedHashMap. The result keeps the key
        // order and does not follow later changes.
        return new MapStringStringView(Maps.newLinkedHashMap(Maps.transformValues(wrapped, AbstractStringView.ENCRYPT)));
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        // This is a live view of wrapped. Because AbstractMap.get and containsKey scan this set
        // entry by entry, a lookup takes linear time.
        return Maps.transformValues(wrapped, AbstractStringView.TO_STRING).entrySet();
    }

    @SuppressWarnings("unchecked")
    @Override
    public String put(String key, String value) {
        T old = wrapped.put(key, (T) new StringValue(value));
        // Returns null both for an absent key and for a key whose value held null text.
        return old == null ? null : old.toString();
    }
}
