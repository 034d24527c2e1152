/*
 * Wraps a JsonPath provider. parse stores the decoded JSON tree, and getValue evaluates a dotted
 * path against that stored tree, so parse must be called before any lookup.
 */
package com.torrotro.xltest.gatling;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.JsonProvider;
import com.jayway.jsonpath.spi.JsonProviderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonParser {
    private final JsonProvider jsonProvider = JsonProviderFactory.createProvider();
    private Object json;
    private final static Logger LOG = LoggerFactory.getLogger(JsonParser.class.getName());

    public void parse(String content){
        json = jsonProvider.parse(content);
    }

    public Object getValue(String path) {
        return JsonPath.read(json, path);
    }

}
