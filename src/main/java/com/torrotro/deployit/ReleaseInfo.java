package com.torrotro.deployit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import static com.google.common.base.Preconditions.checkState;

/**
 * The version and build date of the running product, from the "version" and "date" keys of a
 * class path properties file. The release info built last is the running product's.
 */
public class ReleaseInfo {

    private static final AtomicReference<ReleaseInfo> CURRENT = new AtomicReference<ReleaseInfo>();

    private final Properties properties = new Properties();

    public ReleaseInfo(String resource) {
        InputStream in = ReleaseInfo.class.getClassLoader().getResourceAsStream(resource);
        checkState(in != null, "Release information %s not found on the class path", resource);
        try {
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read release information " + resource, e);
        }
        CURRENT.set(this);
    }

    public static ReleaseInfo getReleaseInfo() {
        ReleaseInfo releaseInfo = CURRENT.get();
        checkState(releaseInfo != null, "No release information has been read");
        return releaseInfo;
    }

    public String getVersion() {
        return properties.getProperty("version");
    }

    public String getDate() {
        return properties.getProperty("date");
    }
}
