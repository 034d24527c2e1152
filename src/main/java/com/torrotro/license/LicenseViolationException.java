package com.torrotro.license;

/**
 * A license that cannot be used: not for this product, expired, or not meant for this installation.
 */
@SuppressWarnings("serial")
public class LicenseViolationException extends RuntimeException {

    public LicenseViolationException(String message) {
        super(message);
    }
}
