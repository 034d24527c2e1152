/*
 * Runs the web application in-process for HTTP-level tests, either as a JUnit rule or started
 * directly on a given folder. Start boots the type system, starts the license server, picks a free
 * port, records each setting as a system property and then starts the web app. Stop shuts the app
 * down and then clears the settings and stops the license server. Requests go through
 * HttpURLConnection with optional Basic credentials and come back as a status and body text.
 */
package com.torrotro.xltest;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpServer;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.license.server.RefusingLicenseServer;
import com.typesafe.config.ConfigFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * XLTest as Main starts it, on a free loopback port, with its repository, events and license file
 * under one folder, and the refusing license-server stand-in as its license server; the settings
 * are system properties, taken away again by stop(). As a class rule (new TestServer()) it runs
 * for the tests of the class, in a temporary folder of its own.
 */
public class TestServer extends ExternalResource {

    /** The build metadata that Jenkins sends with the results it pushes. */
    private static final String JENKINS_BUILD = "{\"source\":\"jenkins\",\"buildResult\":\"SUCCESS\",\"serverUrl\":\"http://127.0.0.1/\",\"buildNumber\":\"7\","
            + "\"jobUrl\":\"http://127.0.0.1/job/shop/\",\"jobName\":\"shop\",\"buildUrl\":\"http://127.0.0.1/job/shop/7/\",\"executedOn\":\"master\"}";

    /**
     * Used only on the rule path; a server started through the folder constructor never creates or
     * deletes it.
     */
    private final TemporaryFolder folder = new TemporaryFolder();
    private final XLTest xltest = new XLTest();
    /**
     * Every system property this server has set, so clearing removes exactly those and leaves
     * others untouched.
     */
    private final List<String> keys = new ArrayList<String>();
    private File home;
    private int port;
    private HttpServer licenseServer;

    public TestServer() {
    }

    /**
     * Starts at once, with its data under home and the settings given as name, value pairs.
     */
    public TestServer(File home, String... settings) throws Exception {
        start(home, settings);
    }

    @Override
    protected void before() throws Throwable {
        folder.create();
        start(folder.getRoot());
    }

    @Override
    protected void after() {
        // after() may not throw checked exceptions, so a failing stop is wrapped; the folder is
        // deleted in either case.
        try {
            stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            folder.delete();
        }
    }

    private void start(File home, String... settings) throws Exception {
        this.home = home;
        LocalBooter.boot();
        // Port 0 lets the license server bind any free port; its real port goes into the license
        // server URL below.
        licenseServer = RefusingLicenseServer.start(0);
        port = freePort();
        set("xlt.server.host", "127.0.0.1");
        set("xlt.server.port", String.valueOf(port));
        set("jcr.repository.path", new File(home, "repository").getPath());
        set("xlt.elasticsearch.data", new File(home, "data").getPath());
        set("xlt.license.file", new File(home, "conf/license.lic").getPath());
        set(SystemProperties.LICENSE_SERVER_URL, "http://127.0.0.1:" + licenseServer.getAddress().getPort() + "/api/license");
        // Settings come as name, value pairs, so ("a", "1", "b", "2") sets a=1 and b=2; being set
        // after the defaults above, a pair with the same name replaces that default.
        for (int i = 0; i < settings.length; i += 2) {
            set(settings[i], settings[i + 1]);
        }
        // Typesafe Config caches system properties, so the cache is dropped to make the web app
        // read the values just set.
        ConfigFactory.invalidateCaches();
        try {
            xltest.startWebApp();
        } catch (Exception e) {
            // A failed start clears its settings and stops the license server before rethrowing,
            // so nothing of it lingers for the next test.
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
            // Runs in finally, so settings and license server go even when the web app fails to
            // stop; stop(0) waits for no exchanges to finish.
            clearSettings();
            licenseServer.stop(0);
        }
    }

    private static int freePort() throws IOException {
        // Binding port 0 makes the system choose a free port; the socket is closed again before
        // returning so the web app can bind the number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The folder of the server's data, where a test may keep files of its own.
     */
    public File home() {
        return home;
    }

    public URL url(String path) throws MalformedURLException {
        return new URL("http://127.0.0.1:" + port + path);
    }

    public Reply get(String path, String user) throws IOException {
        return send("GET", path, user, null, null);
    }

    /**
     * @param user "name:password" for HTTP Basic, or null
     */
    public Reply send(String method, String path, String user, String contentType, String body) throws IOException {
        // A null body sends no body at all; otherwise the text is sent as UTF-8.
        return request(method, path, user, contentType, body == null ? null : body.getBytes(Charsets.UTF_8));
    }

    /**
     * POSTs the files, zipped, to /api/internal/import/{testSpecification} with the build metadata
     * that Jenkins sends, as Jenkins pushes results; names and contents alternate.
     */
    public Reply importResults(String testSpecification, String user, Object... namesAndContents) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                // Even positions hold entry names as strings and odd ones the contents as byte
                // arrays; ("a.xml", bytes) gives a one-entry zip.
                out.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                out.write((byte[]) namesAndContents[i + 1]);
            }
        }
        String boundary = "import-test-boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A multipart/mixed body with two parts, the JSON build metadata then the zip, each opened
        // by the boundary line and its own content type.
        body.write(("--" + boundary + "\r\nContent-Type: application/json\r\n\r\n" + JENKINS_BUILD + "\r\n--" + boundary
                + "\r\nContent-Type: application/zip\r\n\r\n").getBytes(Charsets.UTF_8));
        body.write(zip.toByteArray());
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(Charsets.UTF_8));
        return request("POST", "/api/internal/import/" + testSpecification, user, "multipart/mixed; boundary=" + boundary, body.toByteArray());
    }

    private Reply request(String method, String path, String user, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url(path).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so a test sees a 3xx reply itself.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        if (user != null) {
            // Basic authorization sends name:password in Base64.
            connection.setRequestProperty("Authorization", "Basic " + BaseEncoding.base64().encode(user.getBytes(Charsets.UTF_8)));
        }
        if (body != null) {
            // Output has to be enabled before the output stream is opened.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        // Statuses from 400 up are read from the error stream, since getInputStream throws for
        // them; the error stream can be null when there is no body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
        return new Reply(status, text);
    }

    public static class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
