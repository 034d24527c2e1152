/*
 * Each encrypt draws a fresh IV, so one password gives a different result each time, and decrypt
 * splits that IV back off. The ensure methods use isEncodedAndDecryptable to decide whether a
 * value still needs converting.
 */
package com.torrotro.deployit.util;

import com.google.common.base.Charsets;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import static com.google.common.base.Preconditions.checkState;

/**
 * Encrypts passwords with an AES key. An encrypted password reads "{aes}" followed by the Base64 of
 * a random IV and the cipher text, so stored values tell whether they are encrypted. The process-wide
 * instance is set by init(key) before getInstance is called.
 */
public class PasswordEncrypter {

    private static final String PREFIX = "{aes}";
    private static final int IV_LENGTH = 16;
    /**
     * Replaced by each init; getInstance throws IllegalStateException while it is still empty.
     */
    private static final AtomicReference<PasswordEncrypter> INSTANCE = new AtomicReference<PasswordEncrypter>();

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    public PasswordEncrypter(SecretKey key) {
        this.key = key;
    }

    public static void init(SecretKey key) {
        INSTANCE.set(new PasswordEncrypter(key));
    }

    public static PasswordEncrypter getInstance() {
        PasswordEncrypter encrypter = INSTANCE.get();
        checkState(encrypter != null, "PasswordEncrypter.init has not been called");
        return encrypter;
    }

    public String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            // A Cipher holds state and is not thread-safe, so each call gets its own.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(Charsets.UTF_8));
            // The result is the 16 IV bytes followed by the cipher text; for a 5-byte password
            // PKCS5 padding makes one 16-byte block, so 32 bytes are encoded.
            byte[] all = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
            return PREFIX + java.util.Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt password", e);
        }
    }

    public String decrypt(String encrypted) {
        if (encrypted == null || !encrypted.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Not an encrypted password");
        }
        try {
            // Malformed Base64 makes the decoder throw IllegalArgumentException, the same type
            // callers get for other unreadable input.
            byte[] all = java.util.Base64.getDecoder().decode(encrypted.substring(PREFIX.length()));
            // CBC with PKCS5 padding yields at least one cipher block, so a decoded value no
            // longer than the IV cannot hold a password.
            if (all.length <= IV_LENGTH) {
                throw new IllegalArgumentException("Not an encrypted password");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, IV_LENGTH));
            return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), Charsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // Padding or key failures, as with a value encrypted under another key, are reported
            // as IllegalArgumentException too.
            throw new IllegalArgumentException("Could not decrypt password", e);
        }
    }

    /**
     * True when the value is in the encrypted form and this key decrypts it.
     */
    public boolean isEncodedAndDecryptable(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return false;
        }
        try {
            // Decrypting in full is the check; any IllegalArgumentException, a Base64 error
            // included, means false.
            decrypt(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public String ensureEncrypted(String value) {
        // Null stays null; a value that starts with "{aes}" but does not decrypt with this key is
        // encrypted again as if it were plain text.
        return value == null || isEncodedAndDecryptable(value) ? value : encrypt(value);
    }

    public String ensureDecrypted(String value) {
        // Null and non-encrypted values pass through unchanged.
        return isEncodedAndDecryptable(value) ? decrypt(value) : value;
    }
}
