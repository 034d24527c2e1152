/*
 * Parses the version string anew on each compare, hash or zero check instead of keeping the
 * numbers. equals and hashCode follow compareTo, so versions that differ only by trailing zeros
 * are equal and hash alike.
 */
package com.torrotro.deployit.server.api.upgrade;

import com.google.common.base.Splitter;

import java.util.List;

/**
 * The version of a component, e.g. "1.3.0#3": numbers separated by '.' or '#', compared number by
 * number after the component name.
 */
public class Version implements Comparable<Version> {

    private final String component;
    private final String version;

    private Version(String component, String version) {
        this.component = component;
        this.version = version;
    }

    public static Version valueOf(String component, String version) {
        return new Version(component, version);
    }

    public String getComponent() {
        return component;
    }

    public String getVersion() {
        return version;
    }

    /**
     * True when every number is 0, as in "0.0#0"; a part without leading digits also counts as 0.
     */
    public boolean isVersion0() {
        for (long number : numbers()) {
            if (number != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The leading digits of each part; a part without them counts as 0.
     */
    private long[] numbers() {
        // Parts are split on either separator and trimmed, so "1.3.0#3" gives 1, 3, 0, 3.
        List<String> parts = Splitter.onPattern("[.#]").trimResults().splitToList(version);
        long[] numbers = new long[parts.size()];
        for (int i = 0; i < numbers.length; i++) {
            // The regex drops everything from the first non-digit on, so "2rc1" keeps "2" and
            // "rc1" becomes empty; a digit run too long for a long makes parseLong throw
            // NumberFormatException.
            String digits = parts.get(i).replaceAll("\\D.*$", "");
            numbers[i] = digits.isEmpty() ? 0 : Long.parseLong(digits);
        }
        return numbers;
    }

    @Override
    public int compareTo(Version other) {
        int byComponent = component.compareTo(other.component);
        if (byComponent != 0) {
            return byComponent;
        }
        long[] mine = numbers();
        long[] theirs = other.numbers();
        // The shorter list is padded with zeros, so "1.3" equals "1.3.0" while "1.3" is below
        // "1.3.1".
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            long a = i < mine.length ? mine[i] : 0;
            long b = i < theirs.length ? theirs[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        int hash = component.hashCode();
        long[] numbers = numbers();
        int last = numbers.length;
        // Trailing zeros are dropped before hashing so that "1.3" and "1.3.0", which compare
        // equal, get the same hash.
        while (last > 0 && numbers[last - 1] == 0) {
            last--;
        }
        for (int i = 0; i < last; i++) {
            hash = 31 * hash + (int) numbers[i];
        }
        return hash;
    }

    @Override
    public String toString() {
        return component + " " + version;
    }
}
