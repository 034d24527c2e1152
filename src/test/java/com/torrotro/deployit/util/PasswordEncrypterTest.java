/*
 * Checks that encryption and decryption pass already-converted values through unchanged, and that
 * a value encrypted under another key is recognized as not decryptable and left as it is.
 */
package com.torrotro.deployit.util;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class PasswordEncrypterTest {

    private final PasswordEncrypter encrypter = new PasswordEncrypter(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY);

    @Test
    public void encryptsOnceAndDecryptsBack() {
        String encrypted = encrypter.ensureEncrypted("s3cret");
        assertNotEquals("s3cret", encrypted);
        // Encrypting an already encrypted value returns it as is, so a second call does not
        // encrypt again.
        assertEquals(encrypted, encrypter.ensureEncrypted(encrypted));
        assertEquals("s3cret", encrypter.ensureDecrypted(encrypted));
        assertEquals("s3cret", encrypter.ensureDecrypted("s3cret"));
    }

    @Test
    public void aValueEncryptedWithAnotherKeyIsNotDecryptable() {
        // Sixteen bytes of key text give an AES key that differs from the default key.
        PasswordEncrypter other = new PasswordEncrypter(new SecretKeySpec("0123456789abcdef".getBytes(), "AES"));
        String encrypted = other.ensureEncrypted("s3cret");
        assertTrue(other.isEncodedAndDecryptable(encrypted));
        assertFalse(encrypter.isEncodedAndDecryptable(encrypted));
        assertEquals(encrypted, encrypter.ensureDecrypted(encrypted));
    }
}
