/*
 * Gets SHA-1 digests and renders a finished digest as lower-case hex.
 */
package com.torrotro.deployit.util;

import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JavaCryptoUtils {

    private JavaCryptoUtils() {
    }

    public static MessageDigest getSha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply SHA-1, so the checked exception is turned into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The digest as lower-case hex.
     */
    public static String digest(MessageDigest digest) {
        // digest() also resets the digest for reuse.
        return BaseEncoding.base16().lowerCase().encode(digest.digest());
    }
}
