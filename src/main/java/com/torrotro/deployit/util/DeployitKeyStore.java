package com.torrotro.deployit.util;

import com.torrotro.deployit.booter.local.utils.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one process-wide key store. The first store loaded or created stays in place until
 * createKeyStoreFile replaces it.
 */
public class DeployitKeyStore {
    private DeployitKeyStore() {
    }

    public static void generateRandomKeyStore(File parentDir, String password) {
        SecureRandom random = new SecureRandom();
        // 16 random bytes give a 128-bit AES key.
        byte[] keyBytes = new byte[16];
        random.nextBytes(keyBytes);
        SecretKey aesKey = new SecretKeySpec(keyBytes, "AES");
        createKeyStoreFile(aesKey, password, parentDir);
    }

    static void createKeyStoreFile(final SecretKey key, String password, File parentDir) {
        FileOutputStream out = null;
        try {
            final KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            // Loading from null creates an empty key store to add the entry to.
            keyStore.load(null);
            // The entry is protected by the fixed entry password. The file itself is protected by
            // the caller's password.
            keyStore.setKeyEntry(DEPLOYIT_PASSWORD_KEY, key, passwordKeyEntryPassword.toCharArray(), null);
            File file = getFile(parentDir);
            logger.info("Creating key store in " + file.getAbsolutePath());
            out = new FileOutputStream(file);
            keyStore.store(out, password.toCharArray());
            // This overwrites any store held before, so getPasswordEncryptionKey uses the new key
            // without reloading.
            KEYSTORE.set(keyStore);
        } catch (Exception e) {
            throw new DeployitKeyStoreException(e);
        } finally {
            Closeables.closeQuietly(out);
        }
    }

    /**
     * Loads the Deployit password encryption key from the key store the default file ({@code conf/repository-keystore.jceks}).
     *
     * @param password the password needed to access the key store.
     */
    public static void load(char[] password) {
        load(new File("conf"), password);
    }

    /**
     * Loads the Deployit password encryption key from the key store the default file ({@code repository-keystore.jceks}) in
     * the given directory.
     *
     * @param parentDir the directory containing the key store file.
     * @param password  the password needed to access the key store.
     */
    static void load(File parentDir, char[] password) {
        // Once a store is held, later calls do nothing, even with a different directory or
        // password.
        if (KEYSTORE.get() != null) {
            return;
        }
        File file = getFile(parentDir);
        // If the file is missing, nothing is loaded, and getPasswordEncryptionKey then throws.
        if (file.exists()) {
            int tries = 0;
            char[] pwd = password;
            while (true) {
                try {
                    tries++;
                    // compareAndSet keeps a store that another thread set first.
                    KEYSTORE.compareAndSet(null, tryLoad(file, pwd));
                    break;
                } catch (DeployitKeyStoreException dkse) {
                    logger.debug("Could not load the encryption key for the repository.", dkse);
                    // A non-empty supplied password fails at once with no prompt. An empty one
                    // leads to prompting: the first attempt, plus up to three prompted attempts,
                    // for four in total.
                    if (password.length > 0) {
                        throw dkse;
                    }
                    if (tries > 1) {
                        System.out.println("\nThe password was incorrect.");
                    }
                    if (tries <= 3) {
                        pwd = promptForPassword();
                    } else {
                        throw dkse;
                    }
                }
            }
        }
    }

    private static KeyStore tryLoad(File file, char[] password) {
        FileInputStream in = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            logger.debug("Loading password encryption key from {}", file.getAbsolutePath());
            in = new FileInputStream(file);
            keyStore.load(in, password);
            return keyStore;
        } catch (IOException e) {
            throw new DeployitKeyStoreException(e);
        } catch (GeneralSecurityException e) {
            throw new DeployitKeyStoreException(e);
        } finally {
            Closeables.closeQuietly(in);
        }
    }

    private static char[] promptForPassword() {
        System.out.println("\nPlease enter the password to unlock the encryption key.");
        // Without a console, for example when input is redirected, this throws instead of
        // prompting.
        if (System.console() != null) {
            return System.console().readPassword("Password: ");
        } else {
            throw new DeployitKeyStoreException("No Console present to read from, please ensure the password to open the XL Deploy keystore is passed on the command line");
        }
    }

    /**
     * Returns the Deployit password encryption key from the key store that was loaded. The key store must have been loaded
     * before this method is called, see {@link #load(char[])}.
     *
     * @return the password encryption key
     * @throws DeployitKeyStoreException if the key store has not yet been loaded, see {@link #load(char[])}.
     */
    public static SecretKey getPasswordEncryptionKey() {
        if (KEYSTORE.get() == null) {
            throw new DeployitKeyStoreException("Please load the password encryption key store before accessing a key.");
        }
        try {
            return (SecretKey) KEYSTORE.get().getKey(DEPLOYIT_PASSWORD_KEY, passwordKeyEntryPassword.toCharArray());
        } catch (Exception e) {
            throw new DeployitKeyStoreException(e);
        }
    }

    static File getFile(File parentDir) {
        // For example, the directory "conf" gives conf/repository-keystore.jceks.
        return new File(parentDir, KEYSTORE_FILE + "." + KEYSTORE_TYPE.toLowerCase());
    }

    private static final AtomicReference<KeyStore> KEYSTORE = new AtomicReference<>();

    private static final String DEPLOYIT_PASSWORD_KEY = "deployit-passsword-key";

    private static final String KEYSTORE_TYPE = "JCEKS";

    private static final String KEYSTORE_FILE = "repository-keystore";

    private static final String passwordKeyEntryPassword = "deployit";

    private static final Logger logger = LoggerFactory.getLogger(DeployitKeyStore.class);
}
