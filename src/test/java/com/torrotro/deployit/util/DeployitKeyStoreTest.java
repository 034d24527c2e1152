/*
 * Generates a key store in a temporary folder, then checks that after the process-wide copy is
 * dropped only the right password loads it again and yields the same key.
 */
package com.torrotro.deployit.util;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.SecretKey;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DeployitKeyStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The key store is held once per process; forgetting it stands for the start of a new process.
     */
    @After
    public void forgetKeyStore() throws Exception {
        // KEYSTORE is a private static AtomicReference; reflection opens it and get(null) reads
        // the static value, which is then set to null.
        Field keyStore = DeployitKeyStore.class.getDeclaredField("KEYSTORE");
        keyStore.setAccessible(true);
        ((AtomicReference<?>) keyStore.get(null)).set(null);
    }

    @Test
    public void aGeneratedKeyStoreIsLoadedWithItsPasswordOnly() throws Exception {
        DeployitKeyStore.generateRandomKeyStore(folder.getRoot(), "st0re");
        SecretKey generated = DeployitKeyStore.getPasswordEncryptionKey();
        assertTrue(new File(folder.getRoot(), "repository-keystore.jceks").isFile());
        // A generated key differs from the built-in default key.
        assertNotEquals(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY, generated);
        // Called mid-test as well, so the loads below read the file instead of the key held in
        // memory.
        forgetKeyStore();

        try {
            DeployitKeyStore.load(folder.getRoot(), "wrong".toCharArray());
            fail("A wrong password opens no key store");
        } catch (DeployitKeyStoreException expected) {
        }
        DeployitKeyStore.load(folder.getRoot(), "st0re".toCharArray());
        assertEquals(generated, DeployitKeyStore.getPasswordEncryptionKey());
    }
}
