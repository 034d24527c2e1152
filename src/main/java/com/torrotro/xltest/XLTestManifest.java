/*
 * Immutable value holding a product's name, vendor, version and build, with a toString that shows
 * all four.
 */
package com.torrotro.xltest;

public class XLTestManifest {

    private final String name;
    private final String vendor;
    private final String version;
    private final String build;

    public XLTestManifest(String name, String vendor, String version, String build) {
        this.name = name;
        this.vendor = vendor;
        this.version = version;
        this.build = build;
    }

    public String getBuild() {
        return build;
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // Fields print in the order build, name, vendor, version; a null field prints as "null".
        return String.format("XLTestManifest(build=%s name=%s vendor=%s version=%s)",
               getBuild(),
               getName(),
               getVendor(),
               getVersion());
    }
}
