package com.torrotro.xltest.service.licenseinstallservice;

/**
 * The license server gave no license, or the license it gave could not be installed.
 */
@SuppressWarnings("serial")
public class LicenseInstallationFailedException extends RuntimeException {

	public LicenseInstallationFailedException(String message) {
		super(message);
	}

	public LicenseInstallationFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
