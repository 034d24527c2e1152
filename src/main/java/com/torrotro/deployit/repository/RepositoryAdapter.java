package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.service.validation.Validator;

/**
 * The plugin API's repository over the repository service. Reads do not validate; artifacts read
 * through it get their files in the work directory, when one is given.
 */
public class RepositoryAdapter implements Repository {

    private final RepositoryService repositoryService;
    private final WorkDir workDir;

    public RepositoryAdapter(RepositoryService repositoryService, Validator validator, WorkDir workDir) {
        this.repositoryService = repositoryService;
        this.workDir = workDir;
    }

    @Override
    public <T extends ConfigurationItem> T read(String id) {
        return repositoryService.read(id, workDir);
    }
}
