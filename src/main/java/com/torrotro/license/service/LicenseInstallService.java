package com.torrotro.license.service;

import com.torrotro.license.License;

/**
 * Installs a license key that a user enters on the registration page.
 */
public interface LicenseInstallService {

    /**
     * @return the installed license, or null when the key is not a valid license
     */
    License installNewLicense(String licenseText);

    /**
     * @return what the registration page tells about the current license, or "" when it is in order
     */
    String getLicenseRenewalMessage();
}
