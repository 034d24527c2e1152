/*
 * Path prefixes for the internal and version 1 REST APIs; XLTest builds its license filter paths
 * from API_INTERNAL.
 */
package com.torrotro.xltest.api;

public final class RestConstants {

    public static final String API_INTERNAL = "/api/internal";
    public static final String API_V1 = "/api/v1";

    private RestConstants() {
        // not to be instantiated
    }
}
