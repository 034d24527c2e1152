package com.torrotro.deployit.booter.local.utils;

import java.io.Closeable;
import java.io.IOException;

public class Closeables {

    private Closeables() {
    }

    /**
     * Closes, ignoring null and a failure to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
