package com.torrotro.license;

/**
 * The license names another repository than the one of this installation.
 */
@SuppressWarnings("serial")
public class LicenseRepositoryIdException extends LicenseViolationException {

    public LicenseRepositoryIdException(String message) {
        super(message);
    }
}
