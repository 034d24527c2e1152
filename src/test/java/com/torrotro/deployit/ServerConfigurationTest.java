/*
 * Exercises ServerConfiguration's round trip through Properties. The first case checks that save
 * writes the admin and keystore passwords in a form that no longer contains the plain text, and
 * that load returns them plain. The second case feeds plain values straight into load and expects
 * them read as they are, with the configuration flagged dirty.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ServerConfigurationTest {

    @Test
    public void passwordsAreSavedEncryptedAndLoadedPlain() {
        // The encrypter must be initialized before save and load, since both go through it for the
        // password properties.
        PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY);
        ServerConfiguration config = new ServerConfiguration();
        config.setDefaults();
        config.setAdminPassword("adm1n");
        config.setRepositoryKeyStorePassword("st0re");
        Properties saved = new Properties();
        config.save(saved);
        // The check is only that the plain text is absent from the stored value, not what form the
        // stored value takes.
        assertFalse(saved.getProperty("admin.password").contains("adm1n"));
        assertFalse(saved.getProperty("repository.keystore.password").contains("st0re"));

        ServerConfiguration loaded = new ServerConfiguration();
        loaded.load(saved);
        assertEquals("adm1n", loaded.getAdminPassword());
        assertEquals("st0re", loaded.getRepositoryKeyStorePassword());
        // Loading values that save had already encrypted leaves the configuration clean. Compare
        // the plain-value case below, which leaves it dirty.
        assertFalse(loaded.isDirty());
    }

    @Test
    public void plainPasswordsInTheFileAreReadAsTheyAreAndMarkTheConfigurationToBeSaved() {
        PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY);
        Properties file = new Properties();
        file.setProperty("admin.password", "plain");
        file.setProperty("repository.keystore.password", "plain too");
        ServerConfiguration loaded = new ServerConfiguration();
        loaded.load(file);
        assertEquals("plain", loaded.getAdminPassword());
        assertEquals("plain too", loaded.getRepositoryKeyStorePassword());
        // Plain passwords are accepted on load but mark the configuration dirty, which the test
        // name ties to the configuration needing to be saved.
        assertTrue(loaded.isDirty());
    }
}
