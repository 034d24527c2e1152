package com.torrotro.xlplatform.repository;

/**
 * The class path resource that configures the JCR repository.
 */
public class RepositoryConfigurationSource {

    private final String resourceName;

    public RepositoryConfigurationSource(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceName() {
        return resourceName;
    }

    @Override
    public String toString() {
        return resourceName;
    }
}
