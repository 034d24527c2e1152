/*
 * Interactive console tool that repairs a Jackrabbit JCR repository by adding the referenceable
 * and versionable mixins to nodes that lack them. The constructor loads the server configuration
 * and sets up password encryption from the keystore password, where a launch option overrides the
 * config value. It then loads the config's encrypted passwords. run() asks for confirmation and
 * sets Jackrabbit's version recovery property before booting the repository. It logs in as admin,
 * checks the nodes of every type known to DescriptorRegistry, and saves the session. The
 * repository is shut down afterwards, whether or not recovery succeeded. The factory field links
 * bootRepository to that shutdown.
 */
package com.torrotro.deployit;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.upgrade.RawRepositoryImpl;
import com.torrotro.deployit.util.DeployitKeyStoreException;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;

import java.io.Console;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.SecretKey;
import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;

public class Recovery {

    private final ServerLaunchOptions launchOptions;
    private final ServerConfiguration config;
    /**
     * Assigned in bootRepository and destroyed in the finally block of run.
     */
    private JackrabbitRepositoryFactoryBean factory;

    public Recovery(ServerLaunchOptions launchOptions, ServerConfigFile serverConfigFile) {
        this.launchOptions = launchOptions;
        this.config = initializeConfig(serverConfigFile);
        LocalBooter.boot();
    }

    private ServerConfiguration initializeConfig(ServerConfigFile serverConfigFile) {
        String repositoryKeyStorePassword = null;
        ServerConfiguration config = serverConfigFile.loadConfig(false, false);
        // A keystore password given at launch takes precedence over the one in the configuration
        // file.
        if (launchOptions.getRepositoryKeystorePassword() != null) {
            repositoryKeyStorePassword = launchOptions.getRepositoryKeystorePassword();
        } else {
            repositoryKeyStorePassword = config.getRepositoryKeyStorePassword();
        }
        try {
            SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(repositoryKeyStorePassword);
            // Initialized before loadEncryptedPasswords is called at the end of this method.
            PasswordEncrypter.init(passwordEncryptionKey);
        } catch (DeployitKeyStoreException e) {
            System.out.println("Could not load the encryption key. Cannot start the recovery.");
            // The message is for the console user; the rethrow makes construction fail so no
            // recovery runs.
            throw e;
        }

        config.loadEncryptedPasswords();
        return config;
    }

    public void run() {
        displayWarning();
        logger.info("Setting JackRabbit recovery property");

        // Set before bootRepository so the repository started next sees it; it stays set for the
        // rest of the JVM.
        System.getProperties().setProperty("org.apache.jackrabbit.version.recovery", "true");
        Repository repository = bootRepository();

        try {
            JcrTemplate jcrTemplate = new JcrTemplate(repository, new SimpleCredentials("admin", config.getAdminPasswordSupplier().get()));
            logger.info("Logging into the Jackrabbit Repository");
            jcrTemplate.login();
            // session.save is reached only after every node was checked; an exception from
            // recoverNodes skips it.
            jcrTemplate.execute(new JcrCallback<Object>() {
                public Object doInJcr(Session session) throws RepositoryException {
                    RawRepositoryImpl rawRepository = new RawRepositoryImpl(session);
                    recoverNodes(rawRepository);
                    logger.info("Finished recovery of the repository.");
                    session.save();
                    return null;
                }
            });
        } finally {
            logger.info("Shutting down the repository.");
            // Runs on success and failure alike, so the repository is always shut down once
            // booted.
            factory.destroy();
        }
    }

    private void displayWarning() {
        System.out.println("*** We're going to attempt to run a recovery process on your repository. ***");
        System.out.println("***    It is HIGHLY recommended to make a backup before you proceed.     ***");
        System.out.println("***                 Are you sure you wish to continue?                   ***");
        Console console = System.console();
        // System.console() returns null when there is no interactive console, for example when
        // input is redirected.
        if (console == null) {
            throw new IllegalStateException("Not running in interactive mode, please run recovery from a console. Quitting now.");
        }
        String s = console.readLine("Please enter 'yes' if you wish to continue. [no] > ");
        // Any answer but "yes" in any letter case exits with status 99. This includes an empty
        // line, and null at end of input.
        if (!"yes".equalsIgnoreCase(s)) {
            System.exit(99);
        }
    }

    private void recoverNodes(RawRepositoryImpl rawRepository) throws RepositoryException {
        // Collections2.transform returns a lazy view, so each descriptor is mapped to its Type
        // only as the loop below reaches it.
        Collection<Type> allTypes = Collections2.transform(DescriptorRegistry.getDescriptors(), new Function<Descriptor, Type>() {
            @Override
            public Type apply(Descriptor input) {
                return input.getType();
            }
        });

        for (Type type : allTypes) {
            logger.debug("Checking nodes of type [{}]", type);
            List<Node> nodesByType = rawRepository.findNodesByType(type);
            detectAndRecoverBrokenNodes(nodesByType);
        }
    }


    private void detectAndRecoverBrokenNodes(List<Node> nodesByType) throws RepositoryException {
        for (Node node : nodesByType) {
            logger.debug("Inspecting node [{}]", node.getName());
            // Expanded JCR names of mix:referenceable and mix:versionable, checked in that order.
            // Because mix:versionable extends mix:referenceable, a versionable node already
            // reports both.
            ArrayList<String> mixins = Lists.newArrayList("{http://www.jcp.org/jcr/mix/1.0}referenceable", "{http://www.jcp.org/jcr/mix/1.0}versionable");
            for (String mixin : mixins) {
                checkAndRecoverMixin(node, mixin);
            }
        }
    }

    private void checkAndRecoverMixin(Node node, String mixin) throws RepositoryException {
        // Adds a mixin only when absent, so rerunning recovery on a repaired node changes nothing.
        if (!node.isNodeType(mixin)) {
            logger.info("Adding missing mixin [{}] to node [{}]", mixin, node.getName());
            node.addMixin(mixin);
        }
    }

    private Repository bootRepository() {
        try {
            factory = new JackrabbitRepositoryFactoryBean(getConfig());
            factory.setHomeDir(new FileSystemResource(config.getJcrRepositoryPath()));
            // setHomeDir has to come before afterPropertiesSet, following the Spring bean
            // lifecycle; getObject then returns the repository built there.
            factory.afterPropertiesSet();
            return factory.getObject();
        } catch (IOException e) {
            // Checked exceptions are wrapped as unchecked ones, so run and its caller need no
            // throws clause.
            throw new RuntimeIOException(e);
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    protected XlpRepositoryConfig getConfig() {
        // Protected so a subclass can supply a different repository configuration; this one uses
        // the name "deployit" and the "jackrabbit-repository.xml" configuration source.
        return new XlpRepositoryConfig("deployit", config.getAdminPasswordSupplier(), new RepositoryConfigurationSource("jackrabbit-repository.xml"));
    }

    private static final Logger logger = LoggerFactory.getLogger(Recovery.class);

}
