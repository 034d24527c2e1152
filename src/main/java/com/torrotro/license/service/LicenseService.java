package com.torrotro.license.service;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.license.License;

/**
 * The license the product runs under, and the count of CIs each repository change registers
 * against it.
 */
public interface LicenseService {

    License getLicense();

    /**
     * Throws when the license is invalid; LicensePeriodExpiredException when it has expired.
     */
    void validate();

    void reload();

    void initialize(RepositoryService repositoryService);

    LicenseTransaction startTransaction();

    void rollbackTransaction(LicenseTransaction transaction);

    LicenseCiCounter getCounter();
}
