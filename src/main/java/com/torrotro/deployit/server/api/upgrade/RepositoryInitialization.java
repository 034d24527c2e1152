package com.torrotro.deployit.server.api.upgrade;

import com.torrotro.deployit.server.api.repository.RawRepository;

import javax.jcr.RepositoryException;

/**
 * Prepares the repository for a component that it has not held before; the RepositoryInitializer
 * runs it once, before the component gets a version.
 */
public abstract class RepositoryInitialization {

    public abstract String getComponent();

    public abstract void doInitialize(RawRepository repository) throws RepositoryException;
}
