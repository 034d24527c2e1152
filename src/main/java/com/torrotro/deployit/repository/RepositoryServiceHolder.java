/*
 * Static access to the repository service: each construction replaces the stored service, and
 * getRepositoryService returns null until one is built.
 */
package com.torrotro.deployit.repository;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Gives code outside Spring the repository service the configuration built.
 */
public class RepositoryServiceHolder {

    private static final AtomicReference<RepositoryService> REPOSITORY_SERVICE = new AtomicReference<RepositoryService>();

    public RepositoryServiceHolder(RepositoryService repositoryService) {
        REPOSITORY_SERVICE.set(repositoryService);
    }

    public static RepositoryService getRepositoryService() {
        return REPOSITORY_SERVICE.get();
    }
}
