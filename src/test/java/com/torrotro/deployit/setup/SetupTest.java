/*
 * Drives the setup wizard twice with scripted console answers: once through the full question
 * sequence, once in reinitialize mode with a defaults file. Each run checks that the repository
 * workspace exists on disk and that the saved configuration holds the answered or default values.
 */
package com.torrotro.deployit.setup;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.io.Files;
import com.torrotro.deployit.ServerConfigFile;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.ServerLaunchOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The setup with its answers on standard input. The repository is the Jackrabbit repository of
 * jackrabbit-repository.xml; no password-encryption key store is generated (that goes to the
 * working directory).
 */
public class SetupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Captured when the test instance is created, before any answers replace System.in, so it can
     * be put back afterwards.
     */
    private final InputStream stdin = System.in;

    @After
    public void restoreStdin() {
        // System.in is global to the JVM; leaving scripted answers in place would feed them to
        // later tests.
        System.setIn(stdin);
    }

    private static void answer(String... lines) {
        // Joins the answers with newlines and ends the last one too, so each answer is a complete
        // line; answer("no", "") yields no, newline, newline.
        System.setIn(new ByteArrayInputStream((Joiner.on('\n').join(lines) + "\n").getBytes(Charsets.UTF_8)));
    }

    @Test
    public void theWizardWritesTheConfigurationAndInitializesTheRepository() {
        ServerConfigFile configFile = new ServerConfigFile(new File(folder.getRoot(), "conf/server.conf"));
        File repository = new File(folder.getRoot(), "repository");
        // Answers follow the order of the wizard's questions; the two empty answers for threads
        // leave the values the wizard proposes, checked below as 24 maximum threads.
        answer("no",                    // simple setup
                "s3cret", "s3cret",     // admin password, twice
                "no",                   // SSL
                "127.0.0.1", "6516", "xlt", "", "",  // bind address, port, context root, threads
                repository.getPath(),   // JCR repository
                "yes", "no",            // initialize it, without a new encryption key
                "",                     // importable packages
                "yes");                 // save
        Setup setup = new Setup("XL TestView", configFile, new ServerLaunchOptions());
        setup.run();

        assertTrue(setup.isJcrRepositoryInitialized());
        assertTrue(new File(repository, "workspaces/default").isDirectory());
        ServerConfiguration saved = configFile.loadConfig();
        assertEquals("s3cret", saved.getAdminPassword());
        assertEquals("127.0.0.1", saved.getHttpBindAddress());
        assertEquals(6516, saved.getHttpPort());
        // The context root is answered as xlt and stored with a leading slash; the repository path
        // gets a file URL prefix.
        assertEquals("/xlt", saved.getWebContextRoot());
        assertEquals(24, saved.getMaxThreads());
        assertEquals("file://" + repository.getPath(), saved.getJcrRepositoryPath());
    }

    @Test
    public void reinitializeRebuildsTheConfigurationFromTheDefaultsAndTheRepository() throws Exception {
        ServerConfigFile configFile = new ServerConfigFile(new File(folder.getRoot(), "conf/server.conf"));
        File repository = folder.newFolder("repository");
        File stale = new File(repository, "stale");
        // A file left in the repository folder shows whether reinitialization clears the folder
        // before building a new repository.
        Files.touch(stale);
        File defaults = folder.newFile("defaults.properties");
        Files.write("jcr.repository.path=" + repository.getPath() + "\nhttp.port=7000\n", defaults, Charsets.UTF_8);
        ServerLaunchOptions options = new ServerLaunchOptions();
        options.setReinitialize(true);
        options.setDefaultsFile(defaults.getPath());
        // Only one answer is supplied; the other values come from the defaults file and the
        // built-in defaults.
        answer("yes");
        Setup setup = new Setup("XL TestView", configFile, options);
        setup.run();

        assertTrue(setup.isJcrRepositoryInitialized());
        assertFalse(stale.exists());
        assertTrue(new File(repository, "workspaces/default").isDirectory());
        ServerConfiguration saved = configFile.loadConfig();
        assertEquals(7000, saved.getHttpPort());
        // The defaults file names no admin password, so the built-in default is saved.
        assertEquals(ServerConfiguration.DEFAULT_ADMIN_PASSWORD, saved.getAdminPassword());
    }
}
