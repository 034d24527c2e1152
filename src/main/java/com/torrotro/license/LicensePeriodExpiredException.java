package com.torrotro.license;

/**
 * The license is past its EXPIRES_AFTER date.
 */
@SuppressWarnings("serial")
public class LicensePeriodExpiredException extends RuntimeException {

    public LicensePeriodExpiredException(String message) {
        super(message);
    }
}
