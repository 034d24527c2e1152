/*
 * Holds a String key and an Object value, both final and set once in the constructor; a null for
 * either is stored as given.
 */
package com.torrotro.xltest.utils;

/**
 * A key with its value.
 */
public class Pair {
    private final String key;
    private final Object value;

    public Pair(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
