package com.torrotro.xltest.domain;

/**
 * License status as the license API reports it: BOOTSTRAP, OK, EXPIRED or OTHER_INVALID, and the
 * licensee.
 */
public class LicenseInfo {

	private String license;
	private String licensedTo;

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getLicensedTo() {
		return licensedTo;
	}

	public void setLicensedTo(String licensedTo) {
		this.licensedTo = licensedTo;
	}
}
