/*
 * Starts the program in upgrade mode as a child JVM on a temporary folder, then opens that
 * folder's repository in the test to read or seed the stored version and the record of upgrades
 * run. Recording upgrades append their version to a property of the Configuration node and belong
 * to the component only when named in the child's system property, so each test picks the upgrades
 * the child sees. One test also starts the web server on the upgraded folder.
 */
package com.torrotro.xltest;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.io.ByteStreams;
import com.torrotro.deployit.XlpRepositoryConfig;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.util.DeployitKeyStore;
import com.torrotro.xlplatform.jcr.ModeShapeRepositoryFactoryBean;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xltest.upgrade.XlTestViewUpgrader;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jcr.Credentials;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * Main with -Dxlt.upgrade=true, run as its own process on a repository folder. The upgrades below
 * are of XL TestView only in a process whose xlt.test.upgrades names them; they write their
 * version on the Configuration root node.
 */
public class UpgradeModeTest {

    /**
     * Read by RecordingUpgrade inside the child process to decide which upgrades belong to the
     * component.
     */
    private static final String UPGRADES = "xlt.test.upgrades";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void freshRepositoryGetsTheProgramVersionAndTheServerStartsOnIt() throws Exception {
        Run run = upgrade();
        assertEquals(run.output, 0, run.exit);
        assertThat(run.output, containsString("XL TestView Upgrade succeeded"));
        // No upgrade is named, so none counts for the component and the repository gets the
        // version of the program itself.
        assertEquals("1.4.0", storedVersion());

        // The server opens the same folder, so it sees the repository the child process just
        // upgraded.
        TestServer server = new TestServer(home.getRoot());
        try {
            assertTrue(SpringContextHolder.getRepositoryService().exists("Configuration/Projects/demo"));
            Version version = SpringContextHolder.getApplicationContext().getBean(RepositoryVersionService.class).readVersionOfComponent(XlTestViewUpgrader.COMPONENT);
            assertEquals("1.4.0", version.getVersion());
        } finally {
            server.stop();
        }
    }

    @Test
    public void freshRepositoryRunsNoUpgradeAndGetsTheNewestUpgradeVersion() throws Exception {
        assertEquals(0, upgrade("First").exit);
        assertEquals("", recordedUpgrades());
        // First is named, yet nothing runs on a fresh repository; the stored version is still
        // First's 1.3.0#1, the newest named one.
        assertEquals("1.3.0#1", storedVersion());
    }

    @Test
    public void olderRepositoryGetsTheNewerUpgradesInOrder() throws Exception {
        storeVersion("1.2.0");
        // Only the first argument is passed on, so all three names go in one comma list whose
        // order does not set the run order; Old at 1.2.0 is not newer than the stored 1.2.0 and is
        // skipped, while First and Second run by version.
        Run run = upgrade("Second,Old,First");
        assertEquals(run.output, 0, run.exit);
        assertThat(run.output, containsString("XL TestView Upgrade succeeded"));
        assertEquals("1.3.0#1,1.3.0#2", recordedUpgrades());
        assertEquals("1.3.0#2", storedVersion());
    }

    @Test
    public void failingUpgradeKeepsTheLastCompletedVersion() throws Exception {
        storeVersion("1.2.0");
        Run run = upgrade("First,Failing");
        assertEquals(run.output, 1, run.exit);
        assertThat(run.output, containsString("XL TestView Upgrade failed: Could not perform upgrade"));
        // Failing appended 1.3.0#2 before returning false, yet only First's entry remains, and the
        // version stays at the last upgrade that succeeded.
        assertEquals("1.3.0#1", recordedUpgrades());
        assertEquals("1.3.0#1", storedVersion());
    }

    @Test
    public void repositoryKeyStoreOpensWithThePasswordOfItsSetting() throws Exception {
        // The key store goes in the conf folder of the child's working directory, with the
        // password the child gets as its setting.
        DeployitKeyStore.generateRandomKeyStore(home.newFolder("conf"), "st0re");
        Run run = upgrade();
        assertEquals(run.output, 0, run.exit);
    }

    private Run upgrade(String... upgrades) throws Exception {
        // Launches the same JVM binary with the test class path.
        File java = new File(System.getProperty("java.home"), "bin/java");
        // --add-opens lets code in the unnamed module reflect into java.lang; repository, data and
        // license file point into the temporary folder, and only upgrades[0] is forwarded.
        List<String> command = Arrays.asList(java.getPath(), "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                "-Dxlt.upgrade=true",
                "-Djcr.repository.path=" + new File(home.getRoot(), "repository"),
                "-Dxlt.elasticsearch.data=" + new File(home.getRoot(), "data"),
                "-Dxlt.license.file=" + new File(home.getRoot(), "conf/license.lic"),
                "-Dxlt.repository.keystore.password=st0re",
                "-D" + UPGRADES + "=" + (upgrades.length == 0 ? "" : upgrades[0]),
                Main.class.getName());
        // The child runs in the temporary folder with stderr merged into stdout and standard input
        // at end of file, so any console prompt gets no answer instead of waiting.
        Process process = new ProcessBuilder(command).directory(home.getRoot()).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        // All output is read before waiting, so a child with much output cannot block on a full
        // pipe; reading ends once the child closes its output.
        String output = new String(ByteStreams.toByteArray(process.getInputStream()), Charsets.UTF_8);
        // Fails with the output as message if the child is still running after two minutes.
        assertTrue(output, process.waitFor(2, TimeUnit.MINUTES));
        return new Run(process.exitValue(), output);
    }

    private static class Run {
        final int exit;
        final String output;

        Run(int exit, String output) {
            this.exit = exit;
            this.output = output;
        }
    }

    private String storedVersion() throws Exception {
        return inRepository(new Function<JcrTemplate, String>() {
            public String apply(JcrTemplate jcrTemplate) {
                return new RepositoryVersionService(jcrTemplate).readVersionOfComponent(XlTestViewUpgrader.COMPONENT).getVersion();
            }
        });
    }

    private void storeVersion(final String version) throws Exception {
        inRepository(new Function<JcrTemplate, String>() {
            public String apply(JcrTemplate jcrTemplate) {
                new RepositoryVersionService(jcrTemplate).storeVersionOfComponent(Version.valueOf(XlTestViewUpgrader.COMPONENT, version));
                return null;
            }
        });
    }

    private String recordedUpgrades() throws Exception {
        return inRepository(new Function<JcrTemplate, String>() {
            public String apply(JcrTemplate jcrTemplate) {
                return jcrTemplate.execute(new JcrCallback<String>() {
                    public String doInJcr(Session session) throws RepositoryException {
                        Node configuration = session.getNode("/Configuration");
                        // An absent property means no recording upgrade ran.
                        return configuration.hasProperty("upgrades") ? configuration.getProperty("upgrades").getString() : "";
                    }
                });
            }
        });
    }

    /**
     * Does the work on the repository of the folder, opened as the program opens it.
     */
    private String inRepository(Function<JcrTemplate, String> work) throws Exception {
        // The repository path is set as a system property while the configuration is built and
        // removed in finally, so it does not leak into later tests.
        System.setProperty("jcr.repository.path", new File(home.getRoot(), "repository").getPath());
        XlpRepositoryConfig config = new XlpRepositoryConfig("xlt", new Supplier<char[]>() {
            public char[] get() {
                return "admin".toCharArray();
            }
        }, new RepositoryConfigurationSource("repository.json"));
        ModeShapeRepositoryFactoryBean factory = new ModeShapeRepositoryFactoryBean(config);
        try {
            // afterPropertiesSet opens the ModeShape repository, and destroy in finally shuts it
            // down even when the work throws.
            factory.afterPropertiesSet();
            return work.apply(new JcrTemplate(factory.getObject(), (Credentials) config.credentials().get()));
        } finally {
            factory.destroy();
            System.clearProperty("jcr.repository.path");
        }
    }

    /**
     * Appends its version to the "upgrades" property of the Configuration root node.
     */
    public abstract static class RecordingUpgrade extends Upgrade {
        private final String version;

        RecordingUpgrade(String version) {
            this.version = version;
        }

        @Override
        public Version upgradeVersion() {
            // With xlt.test.upgrades=First, First reports 1.3.0#1 for the component while Second
            // reports 1.3.0#2 for test-only, so only named classes take part in the component's
            // upgrade.
            boolean named = Arrays.asList(System.getProperty(UPGRADES, "").split(",")).contains(getClass().getSimpleName());
            return Version.valueOf(named ? XlTestViewUpgrader.COMPONENT : "test-only", version);
        }

        @Override
        public boolean doUpgrade(RawRepository repository) throws RepositoryException {
            // Scans all nodes of the internal root type and writes only on the one named
            // Configuration.
            for (Node root : repository.findNodesByType(Type.valueOf("internal.Root"))) {
                if (root.getName().equals("Configuration")) {
                    // Appends after a comma when a list exists: empty, then 1.3.0#1, then
                    // 1.3.0#1,1.3.0#2.
                    String upgrades = root.hasProperty("upgrades") ? root.getProperty("upgrades").getString() + "," : "";
                    root.setProperty("upgrades", upgrades + version);
                }
            }
            return true;
        }
    }

    public static class Old extends RecordingUpgrade {
        public Old() {
            super("1.2.0");
        }
    }

    public static class First extends RecordingUpgrade {
        public First() {
            super("1.3.0#1");
        }
    }

    public static class Second extends RecordingUpgrade {
        public Second() {
            super("1.3.0#2");
        }
    }

    public static class Failing extends RecordingUpgrade {
        public Failing() {
            super("1.3.0#2");
        }

        @Override
        public boolean doUpgrade(RawRepository repository) throws RepositoryException {
            super.doUpgrade(repository);
            // Writes like any recording upgrade, then reports failure.
            return false;
        }
    }
}
