package com.torrotro.deployit.repository;

import com.google.common.base.Function;
import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.util.PasswordEncrypter;

/**
 * Converts between stored strings and StringValues: a stored encrypted string reads as an
 * encrypted value holding the plain text, and an encrypted value is stored encrypted.
 */
public class StringValueConverter {

    private final PasswordEncrypter passwordEncrypter;

    public StringValueConverter(PasswordEncrypter passwordEncrypter) {
        this.passwordEncrypter = passwordEncrypter;
    }

    public StringValue convert(String stored) {
        if (passwordEncrypter.isEncodedAndDecryptable(stored)) {
            return new EncryptedStringValue(passwordEncrypter.decrypt(stored));
        }
        return new StringValue(stored);
    }

    public StringValue convert(String stored, boolean encrypt) {
        return encrypt ? new EncryptedStringValue(passwordEncrypter.ensureDecrypted(stored)) : convert(stored);
    }

    public String convert(StringValue value) {
        return value instanceof EncryptedStringValue ? passwordEncrypter.ensureEncrypted(value.toString()) : value.toString();
    }

    public static Function<StringValue, String> valueToString(PasswordEncrypter passwordEncrypter) {
        return valueToString(passwordEncrypter, false);
    }

    /**
     * With plainInput, encrypted values hold user input to be encrypted as it is, even when it
     * already reads like an encrypted string.
     */
    public static Function<StringValue, String> valueToString(final PasswordEncrypter passwordEncrypter, final boolean plainInput) {
        final StringValueConverter converter = new StringValueConverter(passwordEncrypter);
        return new Function<StringValue, String>() {
            @Override
            public String apply(StringValue input) {
                if (plainInput && input instanceof EncryptedStringValue) {
                    return passwordEncrypter.encrypt(input.toString());
                }
                return converter.convert(input);
            }
        };
    }

    public static Function<String, StringValue> stringToValue(PasswordEncrypter passwordEncrypter) {
        final StringValueConverter converter = new StringValueConverter(passwordEncrypter);
        return new Function<String, StringValue>() {
            @Override
            public StringValue apply(String input) {
                return converter.convert(input);
            }
        };
    }
}
