/*
 * Loads its state in the constructor through reload, keeping the current license and any reason it
 * is invalid in volatile fields that validate checks. It also owns the one LicenseCiCounter, which
 * initialize fills from the items the repository already holds.
 */
package com.torrotro.license.service;

import com.google.common.collect.ImmutableMap;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.license.License;
import com.torrotro.license.LicensePeriodExpiredException;
import com.torrotro.license.LicenseProperty;

import java.io.File;

import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the license from the license file. Without that file the product runs under the bootstrap
 * license, licensed to "Installation Bootstrap License", which lets the repository work. This
 * build holds no key to verify a license file with, so a license file is never valid.
 */
public class LicenseServiceImpl implements LicenseService {

    private static final Logger logger = LoggerFactory.getLogger(LicenseServiceImpl.class);

    static final String BOOTSTRAP_LICENSEE = "Installation Bootstrap License";

    private final String licenseFile;
    private final String product;
    private final String version;
    private final LicenseCiCounter counter = new LicenseCiCounter();
    /**
     * Volatile so that a reload on one thread is seen by getLicense and validate on others.
     */
    private volatile License license;
    /**
     * Non-null exactly when a license file exists; validate then throws with this text.
     */
    private volatile String invalidReason;

    public LicenseServiceImpl(String licenseFile, String product, String version) {
        this.licenseFile = licenseFile;
        this.product = product;
        this.version = version;
        reload();
    }

    @Override
    public License getLicense() {
        return license;
    }

    @Override
    public void validate() {
        if (invalidReason != null) {
            throw new IllegalStateException(invalidReason);
        }
        // The bootstrap license set by reload carries no EXPIRES_AFTER, so this is null and the
        // date check passes.
        LocalDate expiresAfter = license.getLocalDateValue(LicenseProperty.EXPIRES_AFTER);
        // isBefore makes the EXPIRES_AFTER date itself the last valid day; the exception starts
        // the next day.
        if (expiresAfter != null && expiresAfter.isBefore(LocalDate.now())) {
            throw new LicensePeriodExpiredException("The license of " + product + " expired after " + expiresAfter);
        }
    }

    @Override
    public void reload() {
        // The bootstrap license is set whether or not a file exists, so getLicense never returns
        // null after construction.
        license = new License(ImmutableMap.of(LicenseProperty.PRODUCT, product, LicenseProperty.LICENSED_TO, BOOTSTRAP_LICENSEE));
        // Only the file's presence is tested; its content is not read.
        if (new File(licenseFile).exists()) {
            invalidReason = "The license file " + licenseFile + " cannot be verified for " + product + " " + version;
            logger.warn(invalidReason);
        } else {
            invalidReason = null;
            logger.info("No license file {}, running under the bootstrap license", licenseFile);
        }
    }

    /**
     * Counts the CIs that the repository already holds.
     */
    @Override
    public void initialize(RepositoryService repositoryService) {
        // The transaction is never rolled back, so these counts stay; calling initialize again
        // would count every item twice.
        LicenseTransaction transaction = startTransaction();
        for (ConfigurationItemData ci : repositoryService.list(new SearchParameters())) {
            counter.created(ci.getType(), transaction);
        }
    }

    @Override
    public LicenseTransaction startTransaction() {
        return new LicenseTransaction();
    }

    @Override
    public void rollbackTransaction(LicenseTransaction transaction) {
        counter.rollback(transaction);
    }

    @Override
    public LicenseCiCounter getCounter() {
        return counter;
    }
}
