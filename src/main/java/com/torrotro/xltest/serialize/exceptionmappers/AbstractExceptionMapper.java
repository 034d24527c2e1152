package com.torrotro.xltest.serialize.exceptionmappers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base of the JSON error bodies: each starts with an "id" that the server log can quote.
 */
public abstract class AbstractExceptionMapper {

    protected Map<String, Object> getBaseResponse() {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("id", UUID.randomUUID().toString());
        return response;
    }
}
