/*
 * Runs an interactive console setup that builds a server configuration, saves it through the
 * config file object, and can also generate an SSL keystore, a password encryption keystore and a
 * fresh JCR repository. run picks either a reinitialize path, which asks at most one confirmation,
 * or the full question-and-answer path. The ask methods fill the shared configuration object and
 * the generateKeyStore, initializeJcrRepository and generatePasswordEncryptionKey flags.
 * reviewAndConfirm prints the result, and nothing is acted on unless the user accepts. Each path
 * initialises PasswordEncrypter before writing the configuration, then reloads the configuration
 * from the file before creating the repository.
 */
package com.torrotro.deployit.setup;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.torrotro.deployit.ServerConfigFile;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.ServerLaunchOptions;
import com.torrotro.deployit.XlpRepositoryConfig;
import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;
import com.torrotro.deployit.util.DeployitKeyStore;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.GuavaFiles;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlplatform.XlRepositoryFactory;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Properties;

import javax.crypto.SecretKey;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

import static com.torrotro.deployit.setup.SetupHelperMethods.getBooleanResponse;
import static com.torrotro.deployit.setup.SetupHelperMethods.getConfirmedPassword;
import static com.torrotro.deployit.setup.SetupHelperMethods.getStringResponse;
import static com.torrotro.deployit.setup.SetupHelperMethods.getValidIntegerResponse;
import static com.torrotro.deployit.setup.SetupHelperMethods.getValidNotEmptyStringResponse;
import static com.torrotro.deployit.setup.SetupHelperMethods.printEmptyLine;

public class Setup {

    /**
     * Resource name wrapped in a RepositoryConfigurationSource for the repository; subclasses can
     * return another name by overriding getJackrabbitConfiguration.
     */
    protected static final String JACKRABBIT_CONFIGURATION = "jackrabbit-repository.xml";
    private final String serverName;
    private final ServerConfigFile serverConfigFile;
    private final ServerLaunchOptions launchOptions;
    /**
     * Replaced by the freshly loaded configuration after each write, so a reference taken before
     * run may no longer be the one in use afterwards.
     */
    protected ServerConfiguration configuration;
    /**
     * When false, the import path question is skipped, "importablePackages" is forced, and the
     * review leaves the import location out.
     */
    private boolean askImportablePackagesPath = true;
    /**
     * Off by default, in which case askServerUrl returns at once and the review does not print the
     * public URL.
     */
    private boolean askServerUrl = false;
    /**
     * Only when true does initializeJcrRepository copy repositoryId into the repository config;
     * otherwise repositoryId has no effect.
     */
    private boolean storeRepositoryIdWhenInitializingJcr = false;
    /**
     * Set by askToGenerateKeys and read after the user confirms, to run keytool once the
     * configuration is saved.
     */
    private boolean generateKeyStore;
    /**
     * Set by askToInitializeJcr and read only by the interactive path; reinitialize creates the
     * repository without consulting it.
     */
    private boolean initializeJcrRepository;
    /**
     * Both this flag and the password are set in askToCreatePasswordEncryptionKey, which is
     * reached only when the user chose to initialize the repository.
     */
    private boolean generatePasswordEncryptionKey;
    private String passwordEncryptionKeyPassword;
    private String repositoryId;
    /**
     * Default repository name passed into XlpRepositoryConfig; can be overridden through
     * setRepositoryName.
     */
    private String repositoryName = "deployit";
    /**
     * Becomes true only after the repository factory has been started and destroyed without an
     * exception.
     */
    private boolean jcrRepositoryInitialized = false;

    /**
     * Starts from a new, empty ServerConfiguration that the questions then fill in.
     */
    public Setup(String serverName, ServerConfigFile serverConfigFile, ServerLaunchOptions deployitOptions) {
        this(serverName, serverConfigFile, deployitOptions, new ServerConfiguration());
    }

    /**
     * The given configuration is used as is and is mutated directly by the questions, not copied.
     */
    public Setup(String serverName, ServerConfigFile serverConfigFile, ServerLaunchOptions deployitOptions, ServerConfiguration defaultConfiguration) {
        this.serverName = serverName;
        this.serverConfigFile = serverConfigFile;
        this.launchOptions = deployitOptions;
        this.configuration = defaultConfiguration;
    }

    public boolean isAskImportablePackagesPath() {
        return askImportablePackagesPath;
    }

    public void setAskImportablePackagesPath(boolean askImportablePackagesPath) {
        this.askImportablePackagesPath = askImportablePackagesPath;
    }

    public void setAskServerUrl(boolean askServerUrl) {
        this.askServerUrl = askServerUrl;
    }

    /**
     * The reinitialize launch option bypasses every question except one confirmation.
     */
    public void run() {
        if (launchOptions.isReinitialize()) {
            reinitialize();
        } else {
            runComplete();
        }
    }

    /**
     * Unless force is set, a "no" answer (the default) returns before any file is touched. After
     * that the configuration is reset to defaults and written, the repository directory is wiped
     * and recreated, and recovery.dat is deleted.
     */
    private void reinitialize() {
        if (!launchOptions.isForce()) {
            System.out.println("The -reinitialize will only work with a default repository setup; Not when you've configured " + serverName + "  to integrate with a database.");
            System.out.println("Are you sure you want to continue (yes or no)?");
            if (!getBooleanResponse(false)) {
                return;
            }
        }

        String repositoryKeystorePassword = launchOptions.getRepositoryKeystorePassword();

        SecretKey passwordEncryptionKey;
        // With a keystore password on the command line, a new random keystore is written under
        // conf and its key is used; without one, the key is obtained from DeployitKeys with the
        // absent password passed on.
        if (null != repositoryKeystorePassword) {
            // a password was supplied on the command line: generate a new keystore with it
            DeployitKeyStore.generateRandomKeyStore(new File("conf"), repositoryKeystorePassword);
            passwordEncryptionKey = DeployitKeyStore.getPasswordEncryptionKey();
        } else {
            passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(repositoryKeystorePassword);
        }

        // The encrypter gets its key before the configuration is written and reloaded below.
        PasswordEncrypter.init(passwordEncryptionKey);

        // Defaults first, then any values from the optional defaults file override them.
        useDefaultValues(launchOptions.getDefaultsFile());
        serverConfigFile.writeConfiguration(configuration);

        // reload with re-created configuration
        configuration = serverConfigFile.loadConfig();

        initializeJcrRepository();
        deleteTaskRecoveryFile();
    }

    /**
     * Shows a banner, optionally loads the existing file, runs either the simple or the advanced
     * question sequence, and then saves and acts on the flags only if the review is accepted.
     */
    private void runComplete() {
        System.out.println("\nWelcome to the " + serverName + " setup.");
        System.out.println("You can always exit by typing 'exitsetup'.");
        System.out.println("To re-run this setup and make changes to the " + serverName + " configuration you can run run.cmd -setup on Windows or run.sh -setup on Unix.");
        boolean editingExistingConfiguration = false;

        // The edit question is asked only when a config file exists. Answering no keeps the
        // default configuration object, so the run starts from scratch.
        if (serverConfigFile.exists() && askDoYouWantToEditTheExistingConfiguration()) {
            SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(launchOptions.getRepositoryKeystorePassword());
            PasswordEncrypter.init(passwordEncryptionKey);
            serverConfigFile.readIntoConfiguration(configuration);
            editingExistingConfiguration = true;
        }

        // In simple mode an edited configuration keeps its stored admin password; only zero thread
        // counts and a missing import path are filled in.
        if (askToUseSimpleSetup()) {
            if (!editingExistingConfiguration) {
                askAdminPassword();
            } else {
                upgradeConfigurationWithDefaultValues();
            }
            askToInitializeJcr();
        } else {
            if(!editingExistingConfiguration){
                askAdminPassword();
            }
            // Keystore questions appear only with SSL on, and mutual SSL is offered only after the
            // keystore has been settled.
            if (askToEnableSsl()) {
                if (askToGenerateKeys()) {
                    setDefaultKeyStoreSettings();
                } else {
                    askKeyStoreSettings();
                }
                if (askToEnableMutualSsl()) {
                    askTrustStoreSettings();
                }
            }
            // This order matters: the port default depends on the SSL answer given above.
            askHttpBindAddressForJetty();
            askHttpPortForJetty();
            askWebContextRoot();
            askServerUrl();
            askMinimumAmountOfThreads();
            askMaximumAmountOfThreads();
            askJcrRepositoryPath();
            askToInitializeJcr();
            askImportablePackagesPath();
        }
        // On "no", nothing is written and no keystore or repository is created.
        if (reviewAndConfirm()) {
            SecretKey passwordEncryptionKey = null;
            // This flag can only be true if the user chose to initialize the repository and then
            // to generate a key. Otherwise the existing key is loaded with the launch-option
            // password.
            if (generatePasswordEncryptionKey) {
                DeployitKeyStore.generateRandomKeyStore(new File("conf"), passwordEncryptionKeyPassword);
                passwordEncryptionKey = DeployitKeyStore.getPasswordEncryptionKey();
            } else {
                passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(launchOptions.getRepositoryKeystorePassword());
            }

            PasswordEncrypter.init(passwordEncryptionKey);

            System.out.println("Saving to " + serverConfigFile);
            serverConfigFile.writeConfiguration(configuration);
            System.out.println("Configuration saved.");
            // keytool runs only after the configuration is saved; a keytool failure prints a
            // warning and the setup carries on.
            if (generateKeyStore) {
                generateKeyStore();
            }

            // reload with saved configuration
            configuration = serverConfigFile.loadConfig();

            // The repository is created with the reloaded configuration, so the repository path
            // and admin password come from the saved file.
            if (initializeJcrRepository) {
                initializeJcrRepository();
            }
            System.out.println("You can now start your " + serverName + " by executing the command run.cmd on Windows or run.sh on Unix.");
            System.out.println("Note: If your " + serverName + " is running please restart it.");
            System.out.println("Finished setup.");
        } else {
            System.out.println("Aborting setup.");
        }
    }

    /**
     * Resets to defaults, then, if a path is given, reads it as Java properties and applies them.
     * A null path means defaults only; a missing file raises IllegalStateException through
     * checkState; a read failure becomes a RuntimeException. The stream is closed quietly in every
     * case.
     */
    protected void useDefaultValues(String defaultsFile) {
        configuration.setDefaults();
        if (defaultsFile != null) {
            File file = new File(defaultsFile);
            Preconditions.checkState(file.exists(), "The given file [%s] with defaults does not exist.", defaultsFile);

            Properties properties = new Properties();
            FileInputStream inStream = null;
            try {
                inStream = new FileInputStream(file);
                properties.load(inStream);
            } catch (IOException e) {
                throw new RuntimeException("Cannot load [" + file + "] to read defaults from.");
            } finally {
                Closeables.closeQuietly(inStream);
            }
            configuration.load(properties);
        }

    }

    /**
     * A null or empty answer from getConfirmedPassword sets the admin password to "admin".
     */
    private void askAdminPassword() {
        printEmptyLine();
        System.out.println("Please enter the admin password you wish to use for " + serverName);
        String password = getConfirmedPassword();
        if (Strings.isNullOrEmpty(password)) {
            System.out.println("Using default admin password.");
            configuration.setAdminPassword("admin");
        } else {
            configuration.setAdminPassword(password);
        }
    }

    /**
     * Example: an answer of "app" becomes "/app", and "/app" is left as is. Accepting the default
     * yields "/".
     */
    private void askWebContextRoot() {
        printEmptyLine();
        System.out.println("Enter the web context root where " + serverName + " will run");
        String contextRoot = getStringResponse("/");
        if (!contextRoot.startsWith("/")) {
            contextRoot = "/" + contextRoot;
        }
        configuration.setWebContextRoot(contextRoot);
    }

    /**
     * serverUrl is set only when the answer differs from the derived URL, so accepting the offered
     * default leaves the stored serverUrl as it was.
     */
    private void askServerUrl() {
        if (!askServerUrl) {
            return;
        }
        printEmptyLine();
        System.out.println("Enter the public URL to access " + serverName);
        String derivedUrl = configuration.getDerivedServerUrl();
        String serverUrl = getStringResponse(derivedUrl);
        if (!derivedUrl.equals(serverUrl)) {
            configuration.setServerUrl(serverUrl);
        }
    }

    /**
     * A zero thread count or a null import path counts as unset here. Only the simple path on an
     * edited configuration calls this.
     */
    private void upgradeConfigurationWithDefaultValues() {
        if (configuration.getMinThreads() == 0) {
            configuration.setMinThreads(ServerConfiguration.DEFAULT_MIN_THREADS);
        }
        if (configuration.getMaxThreads() == 0) {
            configuration.setMaxThreads(ServerConfiguration.DEFAULT_MAX_THREADS);
        }
        if (configuration.getImportablePackagesPath() == null) {
            configuration.setImportablePackagesPath("importablePackages");
        }
    }

    /**
     * Example: a stored minimum of 0 offers DEFAULT_MIN_THREADS, while a stored 5 offers 5. The
     * answer replaces the value unconditionally.
     */
    private void askMinimumAmountOfThreads() {
        printEmptyLine();
        System.out.println("Enter the minimum number of threads the HTTP server should use (recommended: 3 per client, so 3 for single user usage)");
        int suppliedMinThreads = configuration.getMinThreads() == 0 ? ServerConfiguration.DEFAULT_MIN_THREADS : configuration.getMinThreads();
        configuration.setMinThreads(getValidIntegerResponse(suppliedMinThreads));
    }

    private void askMaximumAmountOfThreads() {
        printEmptyLine();
        System.out.println("Enter the maximum number of threads the HTTP server should use (recommended :3 per client, so 24 for 8 concurrent users)");
        // Same zero-means-unset rule as the minimum; the two answers are stored independently.
        int suppliedMaxThreads = configuration.getMaxThreads() == 0 ? ServerConfiguration.DEFAULT_MAX_THREADS : configuration.getMaxThreads();
        configuration.setMaxThreads(getValidIntegerResponse(suppliedMaxThreads));
    }

    /**
     * Defaults to yes, so pressing enter takes the simple path.
     */
    private static boolean askToUseSimpleSetup() {
        printEmptyLine();
        System.out.println("Do you want to use the simple setup?");
        System.out.println("Default values are used for all properties. To make changes to the default properties, please answer no.");
        System.out.println("Options are yes or no.");
        return getBooleanResponse(true);
    }

    private boolean askToEnableSsl() {
        printEmptyLine();
        System.out.println("Would you like to enable SSL?");
        System.out.println("Options are yes or no.");
        // A new configuration offers SSL on; an existing one offers its current setting. The
        // answer is stored immediately and also returned.
        boolean suppliedSsl = configuration.isNewConfiguration() || configuration.isSsl();
        configuration.setSsl(getBooleanResponse(suppliedSsl));
        return configuration.isSsl();
    }

    private boolean askToGenerateKeys() {
        printEmptyLine();
        System.out.println("Would you like to generate a keystore with a self-signed certificate for you?");
        System.out.println("N.B.: Self-signed certificates do not work correctly with some versions of the Flash Player and some browsers!");
        System.out.println("Options are yes or no.");
        // For an existing configuration the default is the generateKeyStore field, which is still
        // false on its first use in a run.
        boolean suppliedGenerateKeys = configuration.isNewConfiguration() || generateKeyStore;
        generateKeyStore = getBooleanResponse(suppliedGenerateKeys);
        return generateKeyStore;
    }

    /**
     * Fixed path and passwords; generateKeyStore later passes these same values to keytool.
     */
    private void setDefaultKeyStoreSettings() {
        configuration.setKeyStorePath("conf/keystore.jks");
        configuration.setKeyStorePassword("storesecret");
        configuration.setKeyStoreKeyPassword("keysecret");
    }

    private void askKeyStoreSettings() {
        printEmptyLine();
        System.out.println("What is the path to the keystore?");
        // A new configuration offers empty strings for all three keystore answers; an existing one
        // offers its stored values.
        String suppliedKeyStorePath = configuration.isNewConfiguration() ? "" : configuration.getKeyStorePath();
        configuration.setKeyStorePath(getStringResponse(suppliedKeyStorePath));

        printEmptyLine();
        System.out.println("What is the password to the keystore?");
        String suppliedKeyStorePassword = configuration.isNewConfiguration() ? "" : configuration.getKeyStorePassword();
        configuration.setKeyStorePassword(getStringResponse(suppliedKeyStorePassword));

        printEmptyLine();
        System.out.println("What is the password to the key in the keystore?");
        String suppliedKeyStoreKeyPassword = configuration.isNewConfiguration() ? "" : configuration.getKeyStoreKeyPassword();
        configuration.setKeyStoreKeyPassword(getStringResponse(suppliedKeyStoreKeyPassword));
    }

    private boolean askToEnableMutualSsl() {
        printEmptyLine();
        System.out.println("Would you like to enable mutual SSL?");
        System.out.println("Options are yes or no.");
        // Same defaulting as SSL: yes for a new configuration, otherwise the stored mutual SSL
        // flag.
        boolean suppliedMutualSsl = configuration.isNewConfiguration() || configuration.isMutualSsl();
        configuration.setMutualSsl(getBooleanResponse(suppliedMutualSsl));
        return configuration.isMutualSsl();
    }

    private void askTrustStoreSettings() {
        printEmptyLine();
        System.out.println("What is the path to the truststore?");
        // Truststore answers follow the same rule: empty defaults for a new configuration, stored
        // values otherwise.
        String suppliedTrustStorePath = configuration.isNewConfiguration() ? "" : configuration.getTrustStorePath();
        configuration.setTrustStorePath(getStringResponse(suppliedTrustStorePath));

        printEmptyLine();
        System.out.println("What is the password to the truststore?");
        String suppliedTrustStorePassword = configuration.isNewConfiguration() ? "" : configuration.getTrustStorePassword();
        configuration.setTrustStorePassword(getStringResponse(suppliedTrustStorePassword));
    }

    private void askHttpBindAddressForJetty() {
        printEmptyLine();
        System.out.println("What http bind address would you like the server to listen on?");
        String defaultAddress = (Strings.nullToEmpty(configuration.getHttpBindAddress()).isEmpty()) ? "0.0.0.0" : configuration.getHttpBindAddress();
        configuration.setHttpBindAddress(getStringResponse(defaultAddress));
    }

    private void askHttpPortForJetty() {
        printEmptyLine();
        System.out.println("What http port number would you like the server to listen on?");
        // Example: with no stored port and SSL on, DEFAULT_HTTPS_PORT is offered; a stored 8080 is
        // offered whether or not SSL is on.
        int defaultPort = configuration.isSsl() ? ServerConfiguration.DEFAULT_HTTPS_PORT : ServerConfiguration.DEFAULT_HTTP_PORT;
        int suppliedPort = configuration.getHttpPort() == 0 ? defaultPort : configuration.getHttpPort();
        configuration.setHttpPort(getValidIntegerResponse(suppliedPort));
    }

    private void askImportablePackagesPath() {
        if (askImportablePackagesPath) {
            printEmptyLine();
            System.out.println("Where would you like " + serverName + " to import packages from?");
            // The answer must be non-empty; a null stored path offers "importablePackages".
            String suppliedApplicationImportPath = (configuration.getImportablePackagesPath() == null) ? "importablePackages" : configuration.getImportablePackagesPath();
            configuration.setImportablePackagesPath(getValidNotEmptyStringResponse(suppliedApplicationImportPath));
        } else {
            configuration.setImportablePackagesPath("importablePackages");
        }
    }

    private boolean askDoYouWantToEditTheExistingConfiguration() {
        printEmptyLine();
        System.out.println("An existing " + serverName + " configuration was found. Do you want to edit it?");
        System.out.println("Options are yes or no. (selecting no will create an empty configuration)");
        // Defaults to yes, meaning edit the existing file.
        boolean useOldConfig = getBooleanResponse(true);
        if (useOldConfig) {
            System.out.println("Editing the exisiting configuration.");
        } else {
            System.out.println("Starting configuration from scratch.");
        }
        return useOldConfig;
    }

    private void askJcrRepositoryPath() {
        printEmptyLine();
        System.out.println("Where would you like to store the JCR repository?");
        // A null stored path offers "repository", which resolveRepositoryHome treats as a file
        // system path.
        String path = configuration.getJcrRepositoryPath() == null ? "repository" : configuration.getJcrRepositoryPath();
        String userEnteredRepoPath = getValidNotEmptyStringResponse(path);
        configuration.setJcrRepositoryPath(convertAbsolutePathToFileUrlIfNeeded(userEnteredRepoPath));
    }

    private static String convertAbsolutePathToFileUrlIfNeeded(String path) {
        // handle supplied *nix and "windows" absolute paths
        if ((path.startsWith("/")) || ((path.length() >= 3) && (path.charAt(1) == ':') && (path.charAt(2) == '\\'))) {
            return "file://" + path;
        } else { // doesn't look like an absolute path
            return path;
        }
    }

    private boolean askToInitializeJcr() {
        printEmptyLine();
        System.out.println("Do you want to initialize the JCR repository?");
        System.out.println("Options are yes or no.");
        // A new configuration defaults to initializing; an existing one defaults to no, because
        // initializing deletes the current repository.
        if (configuration.isNewConfiguration()) {
            initializeJcrRepository = getBooleanResponse(true);
        } else {
            initializeJcrRepository = getBooleanResponse(false);
        }
        if (initializeJcrRepository) {
            System.out.println(serverName + " will initialize the JCR repository.");
            askToCreatePasswordEncryptionKey();
        } else {
            System.out.println(serverName + " will NOT initialize the JCR repository.");
        }
        return initializeJcrRepository;
    }

    /**
     * Defaults to yes. The confirmed password may be empty, which the prompt describes as avoiding
     * a password prompt at startup.
     */
    private boolean askToCreatePasswordEncryptionKey() {
        printEmptyLine();
        System.out.println("The password encryption key protects the passwords stored in the repository. ");
        System.out.println("Do you want to generate a new password encryption key?");
        System.out.println("Options are yes or no.");
        generatePasswordEncryptionKey = getBooleanResponse(true);
        if (generatePasswordEncryptionKey) {
            System.out.println("The password encryption key is optionally secured by a password.");
            System.out.println("Please enter the password you wish to use. (Use an empty password to avoid a password prompt when starting " + serverName + ".)");
            passwordEncryptionKeyPassword = getConfirmedPassword();
        }
        return generatePasswordEncryptionKey;
    }

    /**
     * Prints every setting that will be saved, including the keystore passwords as typed. Defaults
     * to yes.
     */
    private boolean reviewAndConfirm() {
        printEmptyLine();
        System.out.println("Do you agree with the following settings for " + serverName + " and would you like to save them?");
        System.out.println("Changes will be saved in " + serverConfigFile.getName());
        System.out.println("\tSSL will be " + (configuration.isSsl() ? "enabled" : "disabled"));
        if (configuration.isSsl()) {
            if (generateKeyStore) {
                System.out.println("\tKeystore will be generated");
            } else {
                System.out.println("\tKeystore path is " + configuration.getKeyStorePath());
                System.out.println("\tKeystore password is " + configuration.getKeyStorePassword());
                System.out.println("\tKeystore key password is " + configuration.getKeyStoreKeyPassword());
            }
        }
        System.out.println("\tHTTP bind address is " + configuration.getHttpBindAddress());
        System.out.println("\tHTTP port is " + configuration.getHttpPort());
        System.out.println("\tContext root is " + configuration.getWebContextRoot());
        if (askServerUrl) {
            System.out.println("\tPublic Server URL is " + configuration.getServerUrl());
        }
        System.out.println("\tHTTP server will use a minimum of " + configuration.getMinThreads() + " and a maximum of " + configuration.getMaxThreads() + " threads");

        try {
            // Resolving the repository home to a file can fail for a URL path; that aborts the
            // setup with a RuntimeException before anything is saved.
            System.out.println("\tJCR repository home is at " + resolveRepositoryHome().getFile().getAbsolutePath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (initializeJcrRepository) {
            System.out.println("\tJCR repository will be initialized.");
            System.out.println("\tTask recovery file will be deleted");
        }
        if (generatePasswordEncryptionKey) {
            System.out.println("\tPassword encryption key will be generated.");
        }
        if (askImportablePackagesPath) {
            System.out.println("\tApplication import location is " + configuration.getImportablePackagesPath());
        }
        return getBooleanResponse(true);
    }

    /**
     * Copies an input stream to an output stream.
     */
    private static class InputStreamToOutputStream implements Runnable {

        /**
         * Drained by run until end of stream; the streams are not closed here.
         */
        private InputStream in;
        private OutputStream out;

        public InputStreamToOutputStream(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        /**
         * Blocks until the input reaches end of stream. An IOException ends the copy without any
         * message.
         */
        @Override
        public void run() {
            try {
                ByteStreams.copy(in, out);
            } catch (IOException ignore) {
            }
        }

    }

    /**
     * Call the keytool utility to generate the key store.
     */
    private void generateKeyStore() {
        // RSA key under alias "jetty" with a distinguished name for localhost; the certificate is
        // self-signed and valid for 366 days.
        String keyAlgorithm = "RSA";
        String keyStoreKeyAlias = "jetty";
        String dname = "CN=localhost,O=" + serverName + ",C=NL";
        try {
            File keyStoreFile = new File(configuration.getKeyStorePath());
            // An existing file at the keystore path is deleted first so keytool creates a new
            // keystore instead of writing into the old one.
            if (keyStoreFile.exists()) {
                System.out.println("Existing keystore " + configuration.getKeyStorePath() + " deleted.");
                keyStoreFile.delete();
            }
            System.out.println("Generating keystore...");
            String keytoolArgs[] = {"keytool",
                    "-genkey",
                    "-keyalg", keyAlgorithm,
                    "-keystore", configuration.getKeyStorePath(),
                    "-storepass", configuration.getKeyStorePassword(),
                    "-alias", keyStoreKeyAlias,
                    "-keypass", configuration.getKeyStoreKeyPassword(),
                    "-validity", "366",
                    "-dname", dname
            };
            // The keystore path and both passwords come from the configuration, so they must be
            // set before this runs (by setDefaultKeyStoreSettings on this path).
            Process p = Runtime.getRuntime().exec(keytoolArgs);
            // stdout and stderr are drained on their own threads so keytool cannot stall on a full
            // output pipe while waitFor blocks.
            Thread outputThread = new Thread(new InputStreamToOutputStream(p.getInputStream(), System.out));
            outputThread.start();
            Thread errorThread = new Thread(new InputStreamToOutputStream(p.getErrorStream(), System.err));
            errorThread.start();
            int exitValue;
            try {
                exitValue = p.waitFor();
            } catch (InterruptedException exc) {
                // An interrupt is turned into an IOException, so it and a non-zero exit status
                // both reach the single warning handler below.
                throw new IOException(exc.toString());
            }
            if (exitValue != 0) {
                throw new IOException("keytool exited with status code " + exitValue);
            }
            System.out.println("Keystore generated.");
        } catch (IOException exc) {
            // Any failure only warns; the saved configuration still points at the keystore path.
            System.err.println("WARNING: Could not generate keystore " + configuration.getKeyStorePath() + ": " + exc.toString());
        }
    }

    /**
     * Steps in order: resolve the home directory, wipe and recreate it, build the repository
     * config, start the factory with auto-initialize so the repository content is created, then
     * destroy it to release it. A failure in start or stop throws before jcrRepositoryInitialized
     * is set. The task recovery file is deleted only on success.
     */
    private void initializeJcrRepository() {
        Resource homeDirResource = resolveRepositoryHome();
        cleanUpAndReinitializeRepositoryHome(homeDirResource);

        XlpRepositoryConfig deployitRepositoryConfig = getXlpRepositoryConfig();

        if (storeRepositoryIdWhenInitializingJcr) {
            deployitRepositoryConfig.setRepositoryId(repositoryId);
        }

        XlRepositoryFactory repositoryFactoryBean = getXlRepositoryFactory(homeDirResource, deployitRepositoryConfig);
        try {
            repositoryFactoryBean.afterPropertiesSet();
        } catch (Exception exc) {
            throw new RuntimeException("Cannot initialize JCR repository", exc);
        }
        try {
            repositoryFactoryBean.destroy();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        jcrRepositoryInitialized = true;
        System.out.println("JCR repository initialized.");

        deleteTaskRecoveryFile();
    }

    /**
     * Protected hook so subclasses can supply another factory; this version builds a Jackrabbit
     * factory that initializes the repository in the given home.
     */
    protected XlRepositoryFactory getXlRepositoryFactory(Resource homeDirResource, XlpRepositoryConfig deployitRepositoryConfig) {
        JackrabbitRepositoryFactoryBean repositoryFactoryBean = new JackrabbitRepositoryFactoryBean(deployitRepositoryConfig);
        repositoryFactoryBean.setHomeDir(homeDirResource);
        repositoryFactoryBean.setAutoInitialize(true);
        return repositoryFactoryBean;
    }

    /**
     * Combines the repository name, the admin password supplier from the current configuration,
     * and the repository configuration resource name.
     */
    protected XlpRepositoryConfig getXlpRepositoryConfig() {
        return new XlpRepositoryConfig(
                repositoryName,
                configuration.getAdminPasswordSupplier(),
                new RepositoryConfigurationSource(getJackrabbitConfiguration())
        );
    }

    protected String getJackrabbitConfiguration() {
        return JACKRABBIT_CONFIGURATION;
    }

    private Resource resolveRepositoryHome() {
        Resource repositoryHome;
        if (configuration.getJcrRepositoryPath().startsWith("file://")) {
            try {
                repositoryHome = new UrlResource(configuration.getJcrRepositoryPath());
            } catch (MalformedURLException e) {
                throw new RuntimeException("JCR Repository path is a malformed url. " + configuration.getJcrRepositoryPath());
            }
        } else {
            repositoryHome = new FileSystemResource(configuration.getJcrRepositoryPath());
        }
        return repositoryHome;
    }

    /**
     * Any existing repository directory is deleted recursively, so all its data is lost. Because
     * the directory no longer exists at that point, a false return from mkdirs means creation
     * failed, and that raises a RuntimeIOException.
     */
    private static void cleanUpAndReinitializeRepositoryHome(Resource repoHomeResource) {
        File repositoryHome = null;
        try {
            repositoryHome = repoHomeResource.getFile();
        } catch (IOException e) {
            throw new RuntimeIOException("Problem resolving absolute path to JCR repository at " + repoHomeResource.getFilename(), e);
        }
        if (repositoryHome.exists()) {
            System.out.println("Deleting JCR repository at " + repositoryHome);
            try {
                GuavaFiles.deleteRecursively(repositoryHome);
            } catch (IOException exc) {
                throw new RuntimeIOException("Cannot delete JCR repository at " + repositoryHome, exc);
            }
        }
        System.out.println("Creating JCR repository at " + repositoryHome);
        boolean created = repositoryHome.mkdirs();
        if (!created) {
            throw new RuntimeIOException("Unknown error occured while creating JCR repository at " + repoHomeResource);
        }
    }

    /**
     * recovery.dat is looked up in the working directory. A failed delete is only reported on
     * stderr and does not stop the setup.
     */
    protected static void deleteTaskRecoveryFile() {
        File taskRecoveryFile = new File("recovery.dat");
        if (taskRecoveryFile.exists()) {
            if (taskRecoveryFile.delete()) {
                System.out.println("Task recovery file deleted");
            } else {
                System.err.println("Couldn't delete the task recovery file");
            }
        }
    }

    /**
     * Takes effect on the next initializeJcrRepository call, which then copies repositoryId into
     * the repository config.
     */
    public void setStoreRepositoryIdWhenInitializingJcr(boolean storeRepositoryIdWhenInitializingJcr) {
        this.storeRepositoryIdWhenInitializingJcr = storeRepositoryIdWhenInitializingJcr;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    /**
     * Must be called before run to affect the repository that gets created.
     */
    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    /**
     * False after a reinitialize that was declined, a review that was rejected, or a choice not to
     * initialize the repository.
     */
    public boolean isJcrRepositoryInitialized() {
        return jcrRepositoryInitialized;
    }
}
