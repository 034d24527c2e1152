package com.torrotro.xltest;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpServer;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.license.server.RefusingLicenseServer;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * XLTest as Main starts it, on a free loopback port, with its repository, events and license file
 * under one folder, and the refusing license-server stand-in as its license server; the settings
 * are system properties, taken away again by stop().
 */
public class TestServer {

    public final int port;
    private final XLTest xltest = new XLTest();
    private final List<String> keys = new ArrayList<String>();
    private final HttpServer licenseServer = RefusingLicenseServer.start(0);

    public TestServer(File home, String... settings) throws Exception {
        LocalBooter.boot();
        port = freePort();
        set("xlt.server.host", "127.0.0.1");
        set("xlt.server.port", String.valueOf(port));
        set("jcr.repository.path", new File(home, "repository").getPath());
        set("xlt.elasticsearch.data", new File(home, "data").getPath());
        set("xlt.license.file", new File(home, "conf/license.lic").getPath());
        set(SystemProperties.LICENSE_SERVER_URL, "http://127.0.0.1:" + licenseServer.getAddress().getPort() + "/api/license");
        for (int i = 0; i < settings.length; i += 2) {
            set(settings[i], settings[i + 1]);
        }
        ConfigFactory.invalidateCaches();
        try {
            xltest.startWebApp();
        } catch (Exception e) {
            clearSettings();
            licenseServer.stop(0);
            throw e;
        }
    }

    private void set(String key, String value) {
        keys.add(key);
        System.setProperty(key, value);
    }

    private void clearSettings() {
        for (String key : keys) {
            System.clearProperty(key);
        }
        ConfigFactory.invalidateCaches();
    }

    public void stop() throws Exception {
        try {
            xltest.stopWebApp();
        } finally {
            clearSettings();
            licenseServer.stop(0);
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public Reply get(String path, String user) throws IOException {
        return send("GET", path, user, null, null);
    }

    /**
     * @param user "name:password" for HTTP Basic, or null
     */
    public Reply send(String method, String path, String user, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        if (user != null) {
            connection.setRequestProperty("Authorization", "Basic " + BaseEncoding.base64().encode(user.getBytes(Charsets.UTF_8)));
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(Charsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
        return new Reply(status, text, connection.getHeaderField("Location"));
    }

    public static class Reply {
        public final int status;
        public final String body;
        public final String location;

        Reply(int status, String body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
