/*
 * Declares one operation that takes a repository id string and returns nothing.
 */
package com.torrotro.deployit.repository;

public interface RepositoryMetadataService {

    void validateAndStoreRepositoryId(String repositoryId);

}
