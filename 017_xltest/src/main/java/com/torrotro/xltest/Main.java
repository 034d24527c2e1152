/*
 * Boots the local booter, then starts the XLTest web application, printing any startup exception
 * instead of rethrowing it.
 */
package com.torrotro.xltest;

import com.torrotro.deployit.booter.local.LocalBooter;

public class Main {
    public static void main(String[] args) {
        LocalBooter.boot();

        XLTest e = new XLTest();
        try {
            e.startWebApp();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
