/*
 * Names the property keys that hold the application's own passwords and separates them from other
 * keys ending in ".password".
 */
package com.torrotro.deployit.util;

import com.google.common.collect.Lists;

import java.util.List;

public class PasswordUtil {
    public static final String KEY_KEYSTORE_PASSWORD = "keystore.password";
    public static final String KEY_KEYSTORE_KEYPASSWORD = "keystore.keypassword";
    public static final String KEY_TRUSTSTORE_PASSWORD = "truststore.password";
    public static final String KEY_REPOSITORY_KEYSTORE_PASSWORD = "repository.keystore.password";
    public static final String KEY_ADMIN_PASSWORD = "admin.password";
    public static final String PASSWORD_SUFFIX = ".password";

    public static final List<String> APPLICATION_PASSWORDS = Lists.newArrayList(
            KEY_ADMIN_PASSWORD,
            KEY_KEYSTORE_PASSWORD,
            KEY_REPOSITORY_KEYSTORE_PASSWORD,
            KEY_KEYSTORE_KEYPASSWORD,
            KEY_TRUSTSTORE_PASSWORD
    );

    /**
     * True only for keys ending in ".password" that are not in APPLICATION_PASSWORDS.
     * "db.password" gives true and "admin.password" gives false, while "keystore.keypassword"
     * already fails the suffix test. A null key throws NullPointerException.
     */
    public static boolean isCustomPassword(String key) {
        return key.endsWith(PASSWORD_SUFFIX) && !APPLICATION_PASSWORDS.contains(key);
    }
}
