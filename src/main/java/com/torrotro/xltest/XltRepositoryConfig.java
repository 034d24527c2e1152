/*
 * Repository configuration that keeps the platform configuration's behaviour but takes the
 * repository version from the product release info.
 */
package com.torrotro.xltest;

import com.google.common.base.Supplier;
import com.torrotro.deployit.ReleaseInfo;
import com.torrotro.deployit.XlpRepositoryConfig;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;

public class XltRepositoryConfig extends XlpRepositoryConfig {

    private ReleaseInfo releaseInfo;

    public XltRepositoryConfig(String repositoryName, Supplier<char[]> adminPasswordSupplier, RepositoryConfigurationSource configurationSource, ReleaseInfo releaseInfo) {
        super(repositoryName, adminPasswordSupplier, configurationSource);
        this.releaseInfo = releaseInfo;
    }

    @Override
    public Version repositoryVersion() {
        // Pairs the repository name with the release version, so the stored repository version
        // follows the ReleaseInfo given to the constructor.
        return Version.valueOf(repositoryName(), releaseInfo.getVersion());
    }

}
