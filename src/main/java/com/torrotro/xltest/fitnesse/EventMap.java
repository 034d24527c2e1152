/*
 * Declares one contract: expose an object's data as a string-keyed map.
 */
package com.torrotro.xltest.fitnesse;

import java.util.Map;

public interface EventMap {
    public Map<String, Object> toMap();
}
