/*
 * Exposes the repository name, admin password supplier and JCR configuration source given at
 * construction through the XlRepositoryConfig interface. It adds a version built from the current
 * release and an optional repository id. Credentials are created on demand as the "admin" user.
 */
package com.torrotro.deployit;

import com.google.common.base.Supplier;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;

import javax.jcr.Credentials;
import javax.jcr.SimpleCredentials;

import scala.Option;

public class XlpRepositoryConfig implements XlRepositoryConfig {

    private Supplier<char[]> adminPasswordSupplier;
    private RepositoryConfigurationSource configurationSource;
    private String repositoryName;
    /**
     * Stays null unless setRepositoryId is called, in which case repositoryId() returns None,
     * since Scala's Option.apply maps null to None.
     */
    private String repositoryId = null;

    public XlpRepositoryConfig(String repositoryName, Supplier<char[]> adminPasswordSupplier, RepositoryConfigurationSource configurationSource) {
        this.repositoryName = repositoryName;
        this.adminPasswordSupplier = adminPasswordSupplier;
        this.configurationSource = configurationSource;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    @Override
    public String repositoryName() {
        return repositoryName;
    }

    @Override
    public Version repositoryVersion() {
        // Pairs the repository name with the running release's version, so the value follows the
        // installed release rather than anything stored.
        return Version.valueOf(repositoryName, ReleaseInfo.getReleaseInfo().getVersion());
    }

    @Override
    public Option<String> repositoryId() {
        return Option.apply(repositoryId);
    }

    @Override
    public RepositoryConfigurationSource jcrRepositoryConfig() {
        return configurationSource;
    }


    @Override
    public Option<? extends Credentials> credentials() {
        // Builds new credentials on every call, reading the supplier each time, so they always
        // reflect its current password.
        return Option.apply(new SimpleCredentials("admin", adminPasswordSupplier.get()));
    }
}
