/*
 * Checks that a recovery run with default launch options against a freshly written server.conf
 * stops with an IllegalStateException when no console is attached. It also checks that the
 * recovery leaves the configured repository folder uncreated.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * The recovery asks for its "yes" on the console (PlatformLibraryExample, run from a terminal,
 * shows a recovery); a test has no console.
 */
public class RecoveryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withoutAConsoleTheRecoveryStopsBeforeItOpensTheRepository() {
        // The encrypter is set up before the configuration is written, because saving a
        // ServerConfiguration encrypts its password properties, as ServerConfigurationTest shows.
        PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY);
        ServerConfiguration configuration = new ServerConfiguration();
        File repository = new File(folder.getRoot(), "repository");
        // The repository path points into the temporary folder, so the test can check afterwards
        // whether anything was created there.
        configuration.setJcrRepositoryPath(repository.getPath());
        ServerConfigFile configFile = new ServerConfigFile(new File(folder.getRoot(), "server.conf"));
        configFile.writeConfiguration(configuration);

        Recovery recovery = new Recovery(new ServerLaunchOptions(), configFile);
        try {
            recovery.run();
            fail("Recovery without a console");
        } catch (IllegalStateException expected) {
            assertEquals("Not running in interactive mode, please run recovery from a console. Quitting now.", expected.getMessage());
        }
        // Nothing in the test creates this folder, so its absence shows the recovery quit before
        // opening the repository.
        assertFalse(repository.exists());
    }
}
