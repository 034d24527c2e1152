package com.torrotro.deployit;

/**
 * The command-line options of a server start that the setup and the recovery act on.
 */
public class ServerLaunchOptions {

    private boolean reinitialize;
    private boolean force;
    private String repositoryKeystorePassword;
    private String defaultsFile;

    /**
     * Rebuild the configuration from its defaults and wipe the repository.
     */
    public boolean isReinitialize() {
        return reinitialize;
    }

    public void setReinitialize(boolean reinitialize) {
        this.reinitialize = reinitialize;
    }

    /**
     * Do not ask for confirmation.
     */
    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    /**
     * The password of the repository key store, null when none was given.
     */
    public String getRepositoryKeystorePassword() {
        return repositoryKeystorePassword;
    }

    public void setRepositoryKeystorePassword(String repositoryKeystorePassword) {
        this.repositoryKeystorePassword = repositoryKeystorePassword;
    }

    /**
     * A properties file with configuration values that replace the built-in defaults, or null.
     */
    public String getDefaultsFile() {
        return defaultsFile;
    }

    public void setDefaultsFile(String defaultsFile) {
        this.defaultsFile = defaultsFile;
    }
}
