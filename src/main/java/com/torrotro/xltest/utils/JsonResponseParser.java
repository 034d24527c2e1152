package com.torrotro.xltest.utils;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.JsonProvider;
import com.jayway.jsonpath.spi.JsonProviderFactory;

import java.util.Collection;
import java.util.Map;

/**
 * Reads JSON responses; values are looked up by json-path, e.g. "numberOfRequests.total".
 */
public class JsonResponseParser implements ResponseParser {

    private final JsonProvider jsonProvider = JsonProviderFactory.createProvider();
    private Object json;

    @Override
    public void parse(String response) throws Exception {
        json = jsonProvider.parse(response);
    }

    @Override
    public Object getValue(String id) {
        return JsonPath.read(json, id);
    }

    @Override
    public String acceptedMimeType() {
        return "application/json";
    }

    /**
     * Array elements or object keys at the path, 1 for any other value, 0 for null.
     */
    @Override
    public int getCount(String id) {
        Object value = getValue(id);
        if (value instanceof Collection) {
            return ((Collection<?>) value).size();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).size();
        }
        return value != null ? 1 : 0;
    }
}
