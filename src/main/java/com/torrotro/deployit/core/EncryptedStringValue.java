/*
 * A StringValue that keeps its plain text but always masks it publicly; encrypting it returns
 * itself.
 */
package com.torrotro.deployit.core;

/**
 * A password value: stored encrypted, shown as "********".
 */
public class EncryptedStringValue extends StringValue {

    public EncryptedStringValue(String value) {
        super(value);
    }

    @Override
    public StringValue encrypt() {
        return this;
    }

    @Override
    public String toPublicFacingValue() {
        return "********";
    }
}
