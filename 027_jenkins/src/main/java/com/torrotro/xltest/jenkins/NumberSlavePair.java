/*
 * Holds a build number and the name of the node it was built on; either can be null when no
 * matching build was found.
 */
package com.torrotro.xltest.jenkins;

public class NumberSlavePair {
    private Number number;
    private String slave;

    public NumberSlavePair(Number number, String slave) {
        this.number = number;
        this.slave = slave;
    }

    public Number getNumber() {
        return number;
    }

    public void setNumber(Number number) {
        this.number = number;
    }

    public String getSlave() {
        return slave;
    }

    public void setSlave(String slave) {
        this.slave = slave;
    }
}
