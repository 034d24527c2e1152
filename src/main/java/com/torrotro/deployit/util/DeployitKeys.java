package com.torrotro.deployit.util;

import com.google.common.base.Strings;

import java.io.File;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class DeployitKeys {

    /**
     * Returned by getPasswordEncryptionKey whenever conf has no key store file.
     */
    public static final SecretKey DEFAULT_PASSWORD_ENCRYPTION_KEY = new SecretKeySpec(new byte[]{
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
    }, "AES");

    /**
     * Loads the Deployit password encryption key, either from the key store, or the default if no
     * key store is available.
     *
     * @param keystorePassword the password needed to access the key store.
     * @return the password encryption key
     */
    public static SecretKey getPasswordEncryptionKey(String keystorePassword) {
        // The conf directory is resolved against the working directory. A null password becomes
        // empty, which lets DeployitKeyStore.load prompt on the console.
        if (DeployitKeyStore.getFile(new File("conf")).exists()) {
            DeployitKeyStore.load(Strings.nullToEmpty(keystorePassword).toCharArray());
            return DeployitKeyStore.getPasswordEncryptionKey();
        } else {
            // When no keystore is available, DEFAULT_PASSWORD_ENCRYPTION_KEY will be used
            return DEFAULT_PASSWORD_ENCRYPTION_KEY;
        }
    }

}
