/*
 * Reads and writes a server's configuration as a Java properties file at one fixed path.
 * loadConfig first checks that the file exists, then reads its properties into a new
 * ServerConfiguration, optionally checks that it is valid, and writes it back when it reports
 * itself dirty. readIntoConfiguration fills an existing configuration and skips those checks. I/O
 * failures in either direction become RuntimeIOException, and the streams are closed quietly in
 * finally blocks.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.deployit.exception.RuntimeIOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import static com.google.common.base.Preconditions.checkState;

/**
 * The properties file that holds the ServerConfiguration of a server.
 */
public class ServerConfigFile {

    private final File file;

    public ServerConfigFile(File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.exists();
    }

    public String getName() {
        return file.getName();
    }

    public ServerConfiguration loadConfig() {
        // Defaults to a validated load with encrypted passwords, so a dirty configuration is also
        // rewritten.
        return loadConfig(true, true);
    }

    /**
     * Without encrypted passwords the stored passwords stay as the file holds them, for a caller
     * that initializes the PasswordEncrypter afterwards. A configuration read with plain-text
     * passwords is written back encrypted.
     */
    public ServerConfiguration loadConfig(boolean validate, boolean encryptedPasswords) {
        // Checked before opening the file, so a missing file fails with this setup hint and not
        // with the RuntimeIOException from readProperties.
        checkState(exists(), "Configuration file %s does not exist, please run the setup first", file.getAbsolutePath());
        ServerConfiguration configuration = new ServerConfiguration();
        configuration.load(readProperties(), encryptedPasswords);
        // Validity is checked before any write-back, so an invalid configuration is never
        // rewritten to the file.
        checkState(!validate || configuration.isValid(), "Configuration file %s is not valid, please run the setup", file.getAbsolutePath());
        if (encryptedPasswords && configuration.isDirty()) {
            writeConfiguration(configuration);
        }
        return configuration;
    }

    /**
     * Has no existence or validity check: a missing file surfaces as a RuntimeIOException from
     * readProperties.
     */
    public void readIntoConfiguration(ServerConfiguration configuration) {
        configuration.load(readProperties());
    }

    public void writeConfiguration(ServerConfiguration configuration) {
        Properties properties = new Properties();
        configuration.save(properties);
        // getAbsoluteFile comes first because a bare relative name such as "server.conf" has a
        // null parent, while its absolute form has the working directory as parent.
        File dir = file.getAbsoluteFile().getParentFile();
        // isDirectory short-circuits for an existing directory; a failing mkdirs turns into an
        // IllegalStateException before the file is opened.
        checkState(dir.isDirectory() || dir.mkdirs(), "Cannot create directory %s", dir);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            properties.store(out, "Server configuration");
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot write configuration file " + file, e);
        } finally {
            // out is still null when the FileOutputStream constructor threw, and closeQuietly
            // skips null.
            Closeables.closeQuietly(out);
        }
    }

    private Properties readProperties() {
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            properties.load(in);
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot read configuration file " + file, e);
        } finally {
            Closeables.closeQuietly(in);
        }
        return properties;
    }

    @Override
    public String toString() {
        return file.getAbsolutePath();
    }
}
