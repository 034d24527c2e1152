// Stand-in for the maker's remote-connection library (com.torrotro.overthere): own code, called members only.
package com.torrotro.overthere;

/**
 * The operating system family of a host.
 */
public enum OperatingSystemFamily {
    WINDOWS("\\"),
    UNIX("/");

    private final String fileSeparator;

    OperatingSystemFamily(String fileSeparator) {
        this.fileSeparator = fileSeparator;
    }

    public String getFileSeparator() {
        return fileSeparator;
    }

    public static OperatingSystemFamily getLocalHostOperatingSystemFamily() {
        return System.getProperty("os.name").startsWith("Windows") ? WINDOWS : UNIX;
    }
}
