/*
 * Requests a license from a license server over HTTP and installs license text into the file that
 * the license service reads. downloadAndInstallLicense posts the product and registration as JSON
 * and hands the answer to installNewLicense. That method writes the file, reloads and validates
 * the service, and puts the previous file back when the new key fails or turns out to be the
 * bootstrap license. The bootstrap license, recognised by its licensee, counts as no license:
 * registration may replace it and the renewal message asks for a key.
 */
package com.torrotro.xltest.service.licenseinstallservice;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.LicenseViolationException;
import com.torrotro.license.service.LicenseService;
import com.torrotro.xltest.domain.RegistrationInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.json.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the license server for a license and installs license keys in the license file, which the
 * license service then reads.
 */
public class LicenseInstallServiceImpl implements LicenseInstallService {

	private static final Logger LOG = LoggerFactory.getLogger(LicenseInstallServiceImpl.class);
	private static final String BOOTSTRAP_LICENSE_LICENSEE = "Installation Bootstrap License";

	private final File licenseFile;
	private final LicenseService licenseService;
	private final String licenseServerUrl;

	public LicenseInstallServiceImpl(String licenseFile, LicenseService licenseService, String licenseServerUrl) {
		this.licenseFile = new File(licenseFile);
		this.licenseService = licenseService;
		this.licenseServerUrl = licenseServerUrl;
	}

	/**
	 * A valid license other than the bootstrap license is not replaced through registration.
	 */
	@Override
	public void verifyCanInstallNewLicense() {
		// Installing is allowed when the current license fails validation or is only the bootstrap
		// one.
		if (licenseIsValid() && !isBootstrap(licenseService.getLicense())) {
			throw new IllegalStateException("A valid license is installed already");
		}
	}

	@Override
	public void downloadAndInstallLicense(String product, RegistrationInfo registrationInfo) {
		String licenseText = requestLicense(product, registrationInfo);
		// A null result means the key was rejected and the previous file was already restored.
		if (installNewLicense(licenseText) == null) {
			throw new LicenseInstallationFailedException("The license server sent a license that is not valid for this installation");
		}
	}

	private String requestLicense(String product, RegistrationInfo registrationInfo) {
		String request = Json.createObjectBuilder().add("product", product).add("registration", registrationInfo.toJsonObject()).build().toString();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(licenseServerUrl).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.getBytes(Charsets.UTF_8));
			}
			int status = connection.getResponseCode();
			// For status 400 and above the body comes from the error stream, which may be null,
			// and is then read as empty text.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String answer = in == null ? "" : CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
			// Every status other than 200 counts as a refusal, and the server's answer goes into
			// the message.
			if (status != 200) {
				throw new LicenseInstallationFailedException(String.format("The license server refused the request (HTTP %d): %s", status, answer.trim()));
			}
			return answer;
		} catch (IOException e) {
			throw new LicenseInstallationFailedException(String.format("The license server at %s could not be reached: %s", licenseServerUrl, e.getMessage()), e);
		}
	}

	/**
	 * The key is written to the license file and read back; a key that does not validate is taken
	 * out again, so the license in force stays.
	 */
	@Override
	public synchronized License installNewLicense(String licenseText) {
		byte[] previous;
		try {
			// The old contents stay in memory so that restore can write them back; null means
			// there was no file, and restore then deletes the new one.
			previous = licenseFile.isFile() ? Files.toByteArray(licenseFile) : null;
			Files.createParentDirs(licenseFile);
			Files.write(licenseText.trim(), licenseFile, Charsets.UTF_8);
		} catch (IOException e) {
			throw new LicenseInstallationFailedException("The license file could not be written: " + e.getMessage(), e);
		}
		try {
			// The reload must come first so that validate checks the newly written key rather than
			// the old one.
			licenseService.reload();
			licenseService.validate();
			License license = licenseService.getLicense();
			if (!isBootstrap(license)) {
				return license;
			}
		} catch (LicenseViolationException e) {
			restore(previous);
			throw e;
		} catch (Exception e) {
			LOG.info("License key not installed", e);
		}
		restore(previous);
		return null;
	}

	private void restore(byte[] previous) {
		try {
			if (previous == null) {
				licenseFile.delete();
			} else {
				Files.write(previous, licenseFile);
			}
			// Reloaded so that the service matches the restored file; a failure here is only
			// logged.
			licenseService.reload();
		} catch (Exception e) {
			LOG.warn("Could not restore the license file " + licenseFile, e);
		}
	}

	@Override
	public String getLicenseRenewalMessage() {
		try {
			licenseService.validate();
		} catch (Exception e) {
			return String.format("Your license is not valid (%s). Please enter a new license key.", e.getMessage());
		}
		if (isBootstrap(licenseService.getLicense())) {
			return "No license is installed yet. Please enter your license key.";
		}
		// An empty message means there is nothing to renew.
		return "";
	}

	private boolean licenseIsValid() {
		try {
			licenseService.validate();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean isBootstrap(License license) {
		return BOOTSTRAP_LICENSE_LICENSEE.equals(license.getStringValue(LicenseProperty.LICENSED_TO));
	}
}
