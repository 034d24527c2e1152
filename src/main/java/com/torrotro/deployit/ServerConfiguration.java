/*
 * Holds the server's settings: HTTP binding, SSL key material, thread limits, client session
 * options and several stored passwords. It moves them to and from a java.util.Properties object. A
 * new instance starts from setDefaults; load then overwrites fields from properties, and save
 * writes them back with passwords passed through a PasswordEncrypter. Passwords read as plaintext
 * set a dirty flag so the caller can tell the file should be saved again. One instance can be
 * published process-wide through setInstance and read back with getInstance, and isValid reports
 * every problem it finds on standard error.
 */
package com.torrotro.deployit;

import com.google.common.base.Supplier;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.conversion.StringCoder;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.deployit.util.PasswordUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable settings holder with no synchronization, so it should be filled in before it is shared
 * through setInstance.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class ServerConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(ServerConfiguration.class);

    public static final String DEFAULT_WEBCONTENT_PACKAGE = "web";
    public static final String DEFAULT_WEB_CONTEXT_ROOT = "/";
    public static final String DEFAULT_ADMIN_PASSWORD = "admin";
    public static final String DEFAULT_DEPLOYIT_KEYS_KEYSTORE_PASSWORD = "deployit";
    public static final int DEFAULT_HTTP_PORT = 4516;
    public static final int DEFAULT_HTTPS_PORT = 4517;
    public static final int DEFAULT_MAX_THREADS = 24;
    public static final int DEFAULT_MIN_THREADS = 3;
    public static final int DEFAULT_IDLE_TIMEOUT = 30000;
    public static final int DEFAULT_STOP_TIMEOUT = 1000;
    // 256 * 1024 = 262144, used both by setDefaults and as the fallback in load.
    public static final int DEFAULT_UPLOAD_FILE_BUFFER_SIZE = 256 * 1024;
    public static final String FILE_URL_PREFIX = "file://";
    public static final String DEFAULT_JCR_REPOSITORY_PATH = "repository";
    public static final String DEFAULT_IMPORTABLE_PACKAGES_PATH = "importablePackages";
    public static final String DEFAULT_HTTP_BIND_ADDRESS = "0.0.0.0";
    public static final int DEFAULT_CLIENT_SERVER_POLL_DELAY = 30000;
    // A comma-separated list of path:method pairs, here three POST entries.
    public static final String DEFAULT_MAINTENANCE_FORBIDDEN_REQUESTS = "deployit/task:POST,deployit/tasks/v2:POST,deployit/control:POST";

    public static final String KEY_USE_SSL = "ssl";
    public static final String KEY_USE_MUTUAL_SSL = "ssl.mutual";
    public static final String KEY_SSL_PROTOCOL = "ssl.protocol";
    public static final String KEY_KEYSTORE_PATH = "keystore.path";
    public static final String KEY_TRUSTSTORE_PATH = "truststore.path";
    public static final String KEY_HTTP_BIND_ADDRESS = "http.bind.address";
    public static final String KEY_HTTP_PORT = "http.port";
    public static final String KEY_HTTP_CONTEXT_ROOT = "http.context.root";
    public static final String KEY_JCR_REPOSITORY_PATH = "jcr.repository.path";
    public static final String KEY_IMPORTABLE_PACKAGES_PATH = "importable.packages.path";
    public static final String KEY_MINIMUM_THREADS = "threads.min";
    public static final String KEY_MAXIMUM_THREADS = "threads.max";
    public static final String KEY_CLIENT_SESSION_TIMEOUT_MINUTES = "client.session.timeout.minutes";
    public static final String KEY_CLIENT_SESSION_REMEMBER_ENABLED = "client.session.remember.enabled";
    public static final String KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES = "client.automatically.map.all.deployables";
    public static final String KEY_CLIENT_SERVER_POLL_DELAY = "client.server_poll.delay";
    public static final String KEY_HIDE_INTERNALS = "hide.internals";
    public static final String KEY_SERVER_URL = "server.url";
    public static final String KEY_MAINTENANCE_FORBIDDEN_REQUESTS = "maintenance.forbidden_paths";
    public static final String KEY_UPLOAD_FILE_BUFFER_SIZE = "http.upload.buffer";

    protected String keyStorePath;
    protected String keyStorePassword;
    protected String keyStoreKeyPassword;
    protected String trustStorePath;
    protected String trustStorePassword;
    private String httpBindAddress = DEFAULT_HTTP_BIND_ADDRESS;
    protected int httpPort = DEFAULT_HTTP_PORT;
    private String webContextRoot = DEFAULT_WEB_CONTEXT_ROOT;
    protected String jcrRepositoryPath;
    protected String importablePackagesPath;
    protected boolean ssl;
    protected boolean mutualSsl;
    protected String sslProtocol;
    protected int minThreads;
    protected String adminPassword;
    private boolean dirty;

    protected int maxThreads;
    private int clientSessionTimeoutMinutes;
    private boolean clientSessionRememberEnabled = true;
    private boolean hideInternals;
    private String serverUrl;

    // Read and written through defaultEncrypter rather than the shared PasswordEncrypter instance
    // used for the other passwords.
    private String repositoryKeyStorePassword;

    private String maintenanceForbiddenRequests = DEFAULT_MAINTENANCE_FORBIDDEN_REQUESTS;

    private int clientServerPollDelay = DEFAULT_CLIENT_SERVER_POLL_DELAY;

    // Holds every property whose key PasswordUtil.isCustomPassword accepts, stored by its full
    // property key; load only adds or replaces entries and never clears the map.
    private Map<String,String> customPasswords = new HashMap<>();

    // True from construction until a load call reaches its last step; isNewConfiguration exposes
    // it.
    private boolean newConfiguration;

    // Shared instance; only the first configuration set is kept.
    private static final AtomicReference<ServerConfiguration> CONFIG = new AtomicReference<>();

    private File configFile;

    // Each instance builds its own encrypter from a fixed key constant; in this class it serves
    // only the repository keystore password.
    private PasswordEncrypter defaultEncrypter = new PasswordEncrypter(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY);

    private boolean clientAutomaticallyMapAllDeployables = true;

    // An Integer rather than an int, so save's toString call needs a non-null value; setDefaults
    // and load both supply one.
    private Integer uploadFileBufferSize;

    // Field initializers run before this body, so the values set by setDefaults replace them for
    // the fields it covers.
    public ServerConfiguration() {
        newConfiguration = true;
        setDefaults();
    }

    // Returns null until setInstance has been called with a non-null configuration.
    public static ServerConfiguration getInstance() {
        return CONFIG.get();
    }

    public static void setInstance(ServerConfiguration deployitConfig) {
        // compareAndSet only succeeds while the reference is null, so a later call with a
        // different configuration is ignored without any error.
        CONFIG.compareAndSet(null, deployitConfig);
    }

    /**
     * initialize config with defaults
     */
    public void setDefaults() {
        // Only paths, binding, port, thread limits, admin password and buffer size are set here;
        // SSL flags and keystore settings keep whatever values they already had.
        setJcrRepositoryPath(DEFAULT_JCR_REPOSITORY_PATH);
        setHttpBindAddress(DEFAULT_HTTP_BIND_ADDRESS);
        setHttpPort(DEFAULT_HTTP_PORT);
        setImportablePackagesPath(DEFAULT_IMPORTABLE_PACKAGES_PATH);
        setMinThreads(DEFAULT_MIN_THREADS);
        setMaxThreads(DEFAULT_MAX_THREADS);
        setAdminPassword(DEFAULT_ADMIN_PASSWORD);
        setUploadFileBufferSize(DEFAULT_UPLOAD_FILE_BUFFER_SIZE);
    }

    // Treats the stored passwords as encrypted, which runs loadEncryptedPasswords at the end.
    public void load(Properties properties) {
        load(properties, true);
    }

    /**
     * load all values from the given properties, overwriting currently set values.
     *
     * @param properties           the properties with configuration
     * @param encryptedPasswords whether the passwords from the properties are encrypted
     */
    public void load(Properties properties, boolean encryptedPasswords) {
        // A flag is true only for "true" in any letter case; "yes", "1" or a typo all become
        // false.
        ssl = "true".equalsIgnoreCase(properties.getProperty(KEY_USE_SSL, "false"));
        mutualSsl = "true".equalsIgnoreCase(properties.getProperty(KEY_USE_MUTUAL_SSL, "false"));
        // Keys with no fallback set their field to null when missing, so a load clears any value
        // set earlier through a setter.
        sslProtocol = properties.getProperty(KEY_SSL_PROTOCOL);
        keyStorePath = properties.getProperty(KEY_KEYSTORE_PATH);
        keyStorePassword = properties.getProperty("keystore.password");
        keyStoreKeyPassword = properties.getProperty("keystore.keypassword");
        trustStorePath = properties.getProperty(KEY_TRUSTSTORE_PATH);
        trustStorePassword = properties.getProperty("truststore.password");
        repositoryKeyStorePassword = properties.getProperty("repository.keystore.password");
        // These keys fall back to the current field value, so a missing key keeps what setDefaults
        // or an earlier setter put there.
        httpBindAddress = properties.getProperty(KEY_HTTP_BIND_ADDRESS, httpBindAddress);
        httpPort = parseIntSilent(properties, KEY_HTTP_PORT, httpPort);
        webContextRoot = properties.getProperty(KEY_HTTP_CONTEXT_ROOT, webContextRoot);
        minThreads = parseIntSilent(properties, KEY_MINIMUM_THREADS, minThreads);
        maxThreads = parseIntSilent(properties, KEY_MAXIMUM_THREADS, maxThreads);
        clientSessionTimeoutMinutes = parseIntSilent(properties, KEY_CLIENT_SESSION_TIMEOUT_MINUTES, clientSessionTimeoutMinutes);
        // Unlike the SSL flags, a missing key here gives true.
        clientSessionRememberEnabled = "true".equalsIgnoreCase(properties.getProperty(KEY_CLIENT_SESSION_REMEMBER_ENABLED, "true"));
        clientAutomaticallyMapAllDeployables = "true".equalsIgnoreCase(properties.getProperty(KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES, "true"));
        jcrRepositoryPath = properties.getProperty(KEY_JCR_REPOSITORY_PATH, jcrRepositoryPath);
        importablePackagesPath = properties.getProperty(KEY_IMPORTABLE_PACKAGES_PATH, importablePackagesPath);
        // A missing admin password resets to the built-in default instead of keeping the current
        // value.
        adminPassword = properties.getProperty("admin.password", DEFAULT_ADMIN_PASSWORD);
        hideInternals = "true".equalsIgnoreCase(properties.getProperty(KEY_HIDE_INTERNALS, "false"));
        serverUrl = properties.getProperty(KEY_SERVER_URL, serverUrl);
        maintenanceForbiddenRequests = properties.getProperty(KEY_MAINTENANCE_FORBIDDEN_REQUESTS, maintenanceForbiddenRequests);
        clientServerPollDelay = parseIntSilent(properties, KEY_CLIENT_SERVER_POLL_DELAY, clientServerPollDelay);
        // Falls back to the constant, not the current field, so a missing or non-numeric entry
        // always gives 262144.
        uploadFileBufferSize = parseIntSilent(properties, KEY_UPLOAD_FILE_BUFFER_SIZE, DEFAULT_UPLOAD_FILE_BUFFER_SIZE);

        // Copies matching entries before any decryption; the loop in loadEncryptedPasswords later
        // replaces their values in place.
        for (String key : properties.stringPropertyNames()) {
            if (PasswordUtil.isCustomPassword(key)) {
                customPasswords.put(key, properties.getProperty(key));
            }
        }

        // Runs whether or not encryptedPasswords is set. A value that passes the decryptability
        // check is replaced by its decrypted form; any other non-empty value stays as read and
        // sets dirty.
        if (Strings.isNotEmpty(repositoryKeyStorePassword)) {
            if (defaultEncrypter.isEncodedAndDecryptable(repositoryKeyStorePassword)) {
                repositoryKeyStorePassword = defaultEncrypter.decrypt(repositoryKeyStorePassword);
            } else {
                logger.info("Read plaintext repository keystore password from the file, marking as dirty to save encrypted.");
                dirty = true;
            }
        }

        // With false, the other passwords stay exactly as read and dirty is not touched for them.
        if (encryptedPasswords) loadEncryptedPasswords();

        // Set last, so if a step above throws, the configuration still counts as new.
        newConfiguration = false;
    }

    // Each password is replaced by its decrypted form when it passes the shared encrypter's check.
    // Otherwise it is left as is and marks the configuration dirty.
    public void loadEncryptedPasswords() {
        // Unlike the three checks below, there is no emptiness guard here, so any admin value that
        // fails the check sets dirty.
        if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(adminPassword)) {
            adminPassword = PasswordEncrypter.getInstance().decrypt(adminPassword);
        } else {
            logger.info("Read plaintext admin password from the file, marking as dirty to save encrypted.");
            dirty = true;
        }
        if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(keyStoreKeyPassword)) {
            keyStoreKeyPassword = PasswordEncrypter.getInstance().decrypt(keyStoreKeyPassword);
        } else if (Strings.isNotEmpty(keyStoreKeyPassword)) {
            logger.info("Read plaintext keystore key password from the file, marking as dirty to save encrypted.");
            dirty = true;
        }
        if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(keyStorePassword)) {
            keyStorePassword = PasswordEncrypter.getInstance().decrypt(keyStorePassword);
        } else if (Strings.isNotEmpty(keyStorePassword)) {
            logger.info("Read plaintext keystore password from the file, marking as dirty to save encrypted.");
            dirty = true;
        }
        if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(trustStorePassword)) {
            trustStorePassword = PasswordEncrypter.getInstance().decrypt(trustStorePassword);
        } else if (Strings.isNotEmpty(trustStorePassword)) {
            logger.info("Read plaintext truststore password from the file, marking as dirty to save encrypted.");
            dirty = true;
        }

        // Calling put on a key already in the map only replaces its value and does not change the
        // map's structure, so a HashMap does not throw ConcurrentModificationException during this
        // iteration.
        for (Map.Entry<String, String> entry : customPasswords.entrySet()) {
            if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(entry.getValue())) {
                customPasswords.put(entry.getKey(), PasswordEncrypter.getInstance().decrypt(entry.getValue()));
            } else if (Strings.isNotEmpty(entry.getValue())) {
                logger.info("Read plaintext '" + entry.getKey() + "' from the file, marking as dirty to save encrypted.");
                dirty = true;
            }
        }
    }

    // Integer.parseInt throws NumberFormatException for a null argument, so a missing key, text
    // such as "abc" or an out-of-range "99999999999" all give defaultValue, while "8080" gives
    // 8080.
    private static int parseIntSilent(Properties properties, String key, int defaultValue) {
        try {
            return Integer.parseInt(properties.getProperty(key));
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * save the values in this configuration to the specified properties object
     */
    public void save(Properties properties) {
        // Skipped when the field is null, so a missing entry in properties stays missing.
        if (repositoryKeyStorePassword != null) {
            properties.setProperty("repository.keystore.password", defaultEncrypter.ensureEncrypted(getRepositoryKeyStorePassword()));
        }

        properties.setProperty(KEY_USE_SSL, Boolean.toString(isSsl()));
        properties.setProperty(KEY_USE_MUTUAL_SSL, Boolean.toString(isMutualSsl()));
        // Keystore, SSL protocol and truststore entries are written only when SSL is on, and
        // truststore entries only when mutual SSL is on as well. Properties rejects null values,
        // so the keystore path, and for mutual SSL the truststore path, must be set before saving.
        if (isSsl()) {
            properties.setProperty(KEY_KEYSTORE_PATH, getKeyStorePath());

            if (keyStorePassword != null) {
                properties.setProperty("keystore.password", PasswordEncrypter.getInstance().ensureEncrypted(getKeyStorePassword()));
            }

            if (keyStoreKeyPassword != null) {
                properties.setProperty("keystore.keypassword", PasswordEncrypter.getInstance().ensureEncrypted(getKeyStoreKeyPassword()));
            }
            if (getSslProtocol() != null) {
                properties.setProperty(KEY_SSL_PROTOCOL, getSslProtocol());
            }
            if (isMutualSsl()) {
                properties.setProperty(KEY_TRUSTSTORE_PATH, getTrustStorePath());
                if (trustStorePassword != null) {
                    properties.setProperty("truststore.password", PasswordEncrypter.getInstance().ensureEncrypted(getTrustStorePassword()));
                }
            }
        }
        // The bind address, context root, repository path and importable packages path must be
        // non-null here, for the same reason.
        properties.setProperty(KEY_HTTP_BIND_ADDRESS, httpBindAddress);
        properties.setProperty(KEY_HTTP_PORT, Integer.toString(getHttpPort()));
        properties.setProperty(KEY_HTTP_CONTEXT_ROOT, webContextRoot);
        properties.setProperty(KEY_JCR_REPOSITORY_PATH, getJcrRepositoryPath());
        properties.setProperty(KEY_IMPORTABLE_PACKAGES_PATH, getImportablePackagesPath());
        properties.setProperty(KEY_MINIMUM_THREADS, Integer.toString(minThreads));
        properties.setProperty(KEY_MAXIMUM_THREADS, Integer.toString(maxThreads));
        properties.setProperty(KEY_CLIENT_SESSION_TIMEOUT_MINUTES, Integer.toString(clientSessionTimeoutMinutes));
        properties.setProperty(KEY_CLIENT_SESSION_REMEMBER_ENABLED, Boolean.toString(clientSessionRememberEnabled));
        properties.setProperty(KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES, Boolean.toString(clientAutomaticallyMapAllDeployables));
        properties.setProperty(KEY_CLIENT_SERVER_POLL_DELAY, Integer.toString(clientServerPollDelay));
        properties.setProperty(KEY_HIDE_INTERNALS, Boolean.toString(hideInternals));
        // A null admin password is saved as the encrypted default rather than being dropped.
        properties.setProperty("admin.password", PasswordEncrypter.getInstance().ensureEncrypted(adminPassword != null ? getAdminPassword() : DEFAULT_ADMIN_PASSWORD));
        properties.setProperty(KEY_UPLOAD_FILE_BUFFER_SIZE, getUploadFileBufferSize().toString());

        if (serverUrl != null) {
            properties.setProperty(KEY_SERVER_URL, serverUrl);
        }

        // Every custom password collected by load is written back under its original key after
        // passing through ensureEncrypted.
        for (Map.Entry<String, String> entry : customPasswords.entrySet()) {
            properties.setProperty(entry.getKey(), PasswordEncrypter.getInstance().ensureEncrypted(entry.getValue()));
        }

        properties.setProperty(KEY_MAINTENANCE_FORBIDDEN_REQUESTS, maintenanceForbiddenRequests);
    }

    /**
     * is this config valid?
     *
     * @return validity
     */
    public boolean isValid() {
        // Checks keep running after a failure, so every problem is printed before the combined
        // result is returned.
        boolean valid = true;
        if (isSsl()) {
            // A blank path and a missing file give different messages, and only the first
            // applicable one is printed.
            if (Strings.isBlank(getKeyStorePath())) {
                System.err.println(KEY_KEYSTORE_PATH + " must be set.");
                valid = false;
            } else if (!new File(getKeyStorePath()).exists()) {
                System.err.println(KEY_KEYSTORE_PATH + " must point to an existing keystore.");
                valid = false;
            }

            if (isMutualSsl()) {
                if (Strings.isBlank(getTrustStorePath())) {
                    System.err.println(KEY_TRUSTSTORE_PATH + " must be set.");
                    valid = false;
                } else if (!new File(getTrustStorePath()).exists()) {
                    System.err.println(KEY_TRUSTSTORE_PATH + " must point to an existing truststore.");
                    valid = false;
                }
            }
        }
        valid &= checkSet(getHttpBindAddress(), KEY_HTTP_BIND_ADDRESS);
        // The limits are strict: the port must be at least 1, and the session timeout must be
        // above -1, which allows 0.
        valid &= validateThatIntIsBiggerThen(KEY_HTTP_PORT, getHttpPort(), 0);
        valid &= checkSet(getWebContextRoot(), KEY_HTTP_CONTEXT_ROOT);
        if (!getWebContextRoot().startsWith("/")) {
            System.err.println(KEY_HTTP_CONTEXT_ROOT + " should start with a '/'");
            valid = false;
        }
        valid &= checkSet(getJcrRepositoryPath(), KEY_JCR_REPOSITORY_PATH);
        valid &= checkSet(getImportablePackagesPath(), KEY_IMPORTABLE_PACKAGES_PATH);
        valid &= validateThatIntIsBiggerThen(KEY_MINIMUM_THREADS, getMinThreads(), 0);
        // maxThreads must be strictly larger than minThreads, so min 3 with max 3 fails.
        valid &= validateThatIntIsBiggerThen(KEY_MAXIMUM_THREADS, getMaxThreads(), getMinThreads());
        valid &= validateThatIntIsBiggerThen(KEY_CLIENT_SESSION_TIMEOUT_MINUTES, getClientSessionTimeoutMinutes(), -1);
        return valid;
    }

    // Prints the "must be set" message and returns false when the value is blank.
    private static boolean checkSet(String value, String key) {
        if (Strings.isBlank(value)) {
            System.err.println(key + " must be set.");
            return false;
        }
        return true;
    }

    // Returns false and prints the bound when intToValidate is less than or equal to
    // shouldBeBiggerThen; for example, port 0 against bound 0 fails.
    private static boolean validateThatIntIsBiggerThen(String key, int intToValidate, int shouldBeBiggerThen) {
        if (intToValidate <= shouldBeBiggerThen) {
            System.err.println(key + " is not valid, must be a number larger then " + shouldBeBiggerThen);
            return false;
        }
        return true;
    }

    /**
     * is this a newly created ServerConfiguration?
     *
     * @return true iff this ServerConfiguration has not yet been loaded from properties
     */
    public boolean isNewConfiguration() {
        return newConfiguration;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setMutualSsl(boolean mutualSsl) {
        this.mutualSsl = mutualSsl;
    }

    public boolean isMutualSsl() {
        return mutualSsl;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    // Passes the stored value through StringCoder.decode; setKeyStorePassword stores its argument
    // without a matching encode.
    public String getKeyStorePassword() {
        return StringCoder.decode(keyStorePassword);
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyStoreKeyPassword() {
        return StringCoder.decode(keyStoreKeyPassword);
    }

    public void setKeyStoreKeyPassword(String keyStoreKeyPassword) {
        this.keyStoreKeyPassword = keyStoreKeyPassword;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public String getTrustStorePassword() {
        return StringCoder.decode(trustStorePassword);
    }

    public void setTrustStorePassword(String trustStorePassword) {
        // Encodes on the way in, and the getter decodes on the way out.
        this.trustStorePassword = StringCoder.encode(trustStorePassword);
    }

    public String getRepositoryKeyStorePassword() {
        return StringCoder.decode(repositoryKeyStorePassword);
    }

    public void setRepositoryKeyStorePassword(String repositoryKeyStorePassword) {
        this.repositoryKeyStorePassword = StringCoder.encode(repositoryKeyStorePassword);
    }

    public String getHttpBindAddress() {
        return httpBindAddress;
    }

    public void setHttpBindAddress(String httpBindAddress) {
        this.httpBindAddress = httpBindAddress;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public String getJcrRepositoryPath() {
        return jcrRepositoryPath;
    }

    public void setJcrRepositoryPath(String jcrRepositoryPath) {
        this.jcrRepositoryPath = jcrRepositoryPath;
    }

    public String getImportablePackagesPath() {
        return importablePackagesPath;
    }

    public void setImportablePackagesPath(String importablePackagesPath) {
        this.importablePackagesPath = importablePackagesPath;
    }

    public String getSslProtocol() {
        return sslProtocol;
    }

    public void setSslProtocol(String sslProtocol) {
        this.sslProtocol = sslProtocol;
    }

    public int getMinThreads() {
        return minThreads;
    }

    public void setMinThreads(int minThreads) {
        this.minThreads = minThreads;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public int getClientSessionTimeoutMinutes() {
        return clientSessionTimeoutMinutes;
    }

    public boolean isClientSessionRememberEnabled() {
        return clientSessionRememberEnabled;
    }

    // Set only by load and loadEncryptedPasswords when a plaintext password is read; nothing in
    // this class sets it back to false.
    public boolean isDirty() {
        return dirty;
    }

    public String getAdminPassword() {
        return StringCoder.decode(adminPassword);
    }

    // The supplier calls getAdminPassword on every get, so it reflects later changes and returns a
    // new array each time.
    public Supplier<char[]> getAdminPasswordSupplier()  {
        return new Supplier<char[]>() {
            @Override
            public char[] get() {
                return getAdminPassword().toCharArray();
            }
        };
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public String getWebContextRoot() {
        return webContextRoot;
    }

    public void setWebContextRoot(String webContextRoot) {
        this.webContextRoot = webContextRoot;
    }

    public boolean isHideInternals() {
        return hideInternals;
    }

    public void setHideInternals(boolean hideInternals) {
        this.hideInternals = hideInternals;
    }

    public File getFile() {
        return configFile;
    }

    public void setFile(File configFile) {
        this.configFile = configFile;
    }

    public String getServerUrl() {
        String url = serverUrl;
        if (url == null) {
            url = getDerivedServerUrl();
        }
        if (url.charAt(url.length() - 1) != '/') {
            url += '/';
        }
        return url;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getDerivedServerUrl() {
        String hostname = null;
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // When the local host name cannot be resolved, the loopback address's textual IP is
            // used in its place.
            logger.warn("Hostname could not be resolved from name service, server will use loopback address. Please make sure networking is properly configured (e.g. you can successfully ping your_hostname).", e);
            hostname = InetAddress.getLoopbackAddress().getHostAddress();
        }
        return (ssl ? "https" : "http") + "://" + hostname + ":" + httpPort + webContextRoot;
    }

    // Returns null for a key that load did not collect; after loadEncryptedPasswords the value is
    // the decrypted one.
    public String getCustomPassword(String propertyKey) {
        return customPasswords.get(propertyKey);
    }

    public boolean isClientAutomaticallyMapAllDeployables() {
        return clientAutomaticallyMapAllDeployables;
    }

    public void setClientAutomaticallyMapAllDeployables(boolean clientAutomaticallyMapAllDeployables) {
        this.clientAutomaticallyMapAllDeployables = clientAutomaticallyMapAllDeployables;
    }

    public String getMaintenanceForbiddenRequests() {
        return maintenanceForbiddenRequests;
    }

    public void setMaintenanceForbiddenRequests(String maintenanceForbiddenRequests) {
        this.maintenanceForbiddenRequests = maintenanceForbiddenRequests;
    }

    public void setClientServerPollDelay(int clientServerPollDelay) {
        this.clientServerPollDelay = clientServerPollDelay;
    }

    public int getClientServerPollDelay() {
        return clientServerPollDelay;
    }

    public Integer getUploadFileBufferSize() {
        return uploadFileBufferSize;
    }

    // Accepts null, which save's toString call cannot handle.
    public void setUploadFileBufferSize(Integer uploadFileBufferSize) {
        this.uploadFileBufferSize = uploadFileBufferSize;
    }
}
