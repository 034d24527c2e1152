package com.torrotro.xltest.service.licenseinstallservice;

import com.torrotro.xltest.domain.RegistrationInfo;

/**
 * Gets a license from the license server for a registration, and installs license keys (the
 * registration page's service, which it extends).
 */
public interface LicenseInstallService extends com.torrotro.license.service.LicenseInstallService {

	/**
	 * Throws when a new license may not be installed now.
	 */
	void verifyCanInstallNewLicense();

	/**
	 * Throws LicenseInstallationFailedException when the license server gives no license or the one
	 * it gives does not validate.
	 */
	void downloadAndInstallLicense(String product, RegistrationInfo registrationInfo);
}
