package com.torrotro.deployit.server.api.upgrade;

import com.torrotro.deployit.server.api.repository.RawRepository;

import javax.jcr.RepositoryException;

/**
 * One step that brings the repository of a component to upgradeVersion(). The Upgrader runs the
 * upgrades newer than the stored version, in version order, and saves after each version.
 */
public abstract class Upgrade {

    public abstract Version upgradeVersion();

    /**
     * @return false when the upgrade could not be done; nothing of its version is then saved
     */
    public abstract boolean doUpgrade(RawRepository repository) throws UpgradeException, RepositoryException;
}
