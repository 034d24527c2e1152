package com.torrotro.deployit.conversion;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;

/**
 * Keeps a secret string in memory in a form that does not show it as it is. decode gives back
 * what encode was given, and passes through a string that encode did not make.
 */
public class StringCoder {

    private static final String PREFIX = "{b64}";

    private StringCoder() {
    }

    public static String encode(String plain) {
        return plain == null ? null : PREFIX + BaseEncoding.base64().encode(plain.getBytes(Charsets.UTF_8));
    }

    public static String decode(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        return new String(BaseEncoding.base64().decode(value.substring(PREFIX.length())), Charsets.UTF_8);
    }
}
