/*
 * Holds one HTTP response: the status code, plus the body parsed once into a JSON tree that
 * JsonPath queries then read.
 */
package com.torrotro.xltest.jenkins;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.JsonProvider;
import com.jayway.jsonpath.spi.JsonProviderFactory;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

class StatusCodeAndContent {

    private final JsonProvider jsonProvider = JsonProviderFactory.createProvider();
    final int statusCode;
    final Object json;

    public StatusCodeAndContent(int statusCode, String content) {
        this.statusCode = statusCode;
        json = jsonProvider.parse(content);
    }

    public <T> T path(String path) {
        return JsonPath.read(json, path);
    }

    /**
     * An array counts as its number of elements, an object as its number of keys, any other
     * non-null value as 1, and null as 0. For example, items holding three queued entries gives 3.
     */
    public int pathCount(String path) {
        Object results = JsonPath.read(json, path);
        if (results instanceof JSONArray) {
            return ((JSONArray) results).size();
        }
        if (results instanceof JSONObject) {
            return ((JSONObject) results).size();
        }
        return results != null ? 1 : 0;
    }

}
