/*
 * Immutable pair of a build number and the name of the node it was built on; either value may be
 * null.
 */
package com.torrotro.xltest.jenkins;

public class NumberSlavePair {

    private final Number number;
    private final String slave;

    public NumberSlavePair(Number number, String slave) {
        this.number = number;
        this.slave = slave;
    }

    public Number getNumber() {
        return number;
    }

    public String getSlave() {
        return slave;
    }
}
