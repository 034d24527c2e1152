package com.torrotro.deployit.core;

/**
 * A string held in a CI's string collection or map. An encrypted one is a password: it holds the
 * plain text, is stored encrypted and is shown masked.
 */
public class StringValue {

    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    public StringValue encrypt() {
        return new EncryptedStringValue(value);
    }

    public String toPublicFacingValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && String.valueOf(value).equals(String.valueOf(((StringValue) o).value));
    }

    @Override
    public int hashCode() {
        return String.valueOf(value).hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
