// Stands in for the maker's CI serialization library (com.torrotro.xltype.serialization): own code,
// only the members this project calls.
package com.torrotro.xltype.serialization.json;

import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.SerializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Reads an item from a JSON object of the shape CiJsonWriter writes. A CI property holds an id,
 * a nested object, or an array of those.
 */
public class CiJsonReader implements CiReader {
    private final JSONObject json;
    private String property;

    public CiJsonReader(JSONObject json) {
        this.json = json;
    }

    @Override
    public String getType() {
        return string(json, "type");
    }

    @Override
    public String getId() {
        return string(json, "id");
    }

    @Override
    public String getToken() {
        return string(json, "$token");
    }

    @Override
    public List<String> getPropertyNames() {
        List<String> names = new ArrayList<String>();
        for (Iterator<?> keys = json.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            if (!key.equals("id") && !key.equals("type") && !key.startsWith("$")) {
                names.add(key);
            }
        }
        return names;
    }

    @Override
    public void moveIntoProperty(String name) {
        this.property = name;
    }

    @Override
    public String getStringValue() {
        return string(json, property);
    }

    @Override
    public List<String> getStringValues() {
        List<String> values = new ArrayList<String>();
        for (Object value : values()) {
            values.add(value == null ? null : value.toString());
        }
        return values;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Map<String, T> getStringMap() {
        Map<String, T> map = new LinkedHashMap<String, T>();
        if (json.isNull(property)) {
            return map;
        }
        JSONObject object = json.optJSONObject(property);
        if (object == null) {
            throw new SerializationException("Property " + property + " of item " + getId() + " is not a JSON object");
        }
        for (Iterator<?> keys = object.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            map.put(key, (T) string(object, key));
        }
        return map;
    }

    @Override
    public List<Object> getCiValues() {
        List<Object> values = new ArrayList<Object>();
        for (Object value : values()) {
            if (value instanceof JSONObject) {
                values.add(new CiJsonReader((JSONObject) value));
            } else if (value != null && !value.toString().isEmpty()) {
                values.add(value.toString());
            }
        }
        return values;
    }

    /** The elements of an array value, a single value as a list of one; JSON null as null. */
    private List<Object> values() {
        if (json.isNull(property)) {
            return Collections.emptyList();
        }
        Object value = json.opt(property);
        if (!(value instanceof JSONArray)) {
            return Collections.singletonList(value);
        }
        JSONArray array = (JSONArray) value;
        List<Object> values = new ArrayList<Object>();
        try {
            for (int i = 0; i < array.length(); i++) {
                values.add(array.isNull(i) ? null : array.get(i));
            }
        } catch (JSONException e) {
            throw new SerializationException("Cannot read property " + property + " of item " + getId(), e);
        }
        return values;
    }

    private static String string(JSONObject object, String key) {
        return object.isNull(key) ? null : object.opt(key).toString();
    }
}
