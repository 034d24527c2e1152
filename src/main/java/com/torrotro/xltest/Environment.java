/*
 * Static runtime settings: development mode is on only when the DEV_MODE environment variable is
 * true, ignoring case. The web path is relative to the working directory.
 */
package com.torrotro.xltest;

import java.io.File;

public class Environment {

    public static final File WEB_PATH = new File("../../main/web/");
    public static final String DEVMODE = "DEV_MODE";

    public static boolean isProduction() {
        return !isDevelopment();
    }

    public static boolean isDevelopment() {
        return Boolean.valueOf(System.getenv(DEVMODE));
    }

    public static File getWebPath() {
        return WEB_PATH;
    }

    private Environment() {}

}
