/*
 * Keeps a copy of the given values that cannot change and parses date properties on demand with
 * Joda-Time.
 */
package com.torrotro.license;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.joda.time.LocalDate;

/**
 * The values of a license. Dates are held as yyyy-MM-dd.
 */
public class License {

    private final Map<LicenseProperty, String> values;

    public License(Map<LicenseProperty, String> values) {
        // ImmutableMap.copyOf rejects null keys and values, and later changes to the caller's map
        // do not reach this license.
        this.values = ImmutableMap.copyOf(values);
    }

    public String getStringValue(LicenseProperty property) {
        return values.get(property);
    }

    public LocalDate getLocalDateValue(LicenseProperty property) {
        String value = values.get(property);
        // Missing properties give null; a value not in ISO form makes parse throw.
        return value == null ? null : LocalDate.parse(value);
    }

    @Override
    public String toString() {
        return "License" + values;
    }
}
