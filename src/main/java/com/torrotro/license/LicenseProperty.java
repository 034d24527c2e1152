/*
 * Keys under which a License holds its values.
 */
package com.torrotro.license;

public enum LicenseProperty {
    PRODUCT, LICENSED_TO, CONTACT, REPOSITORY_ID, EXPIRES_AFTER
}
