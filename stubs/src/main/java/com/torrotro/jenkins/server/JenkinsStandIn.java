// Stands in for a Jenkins server, which cannot be had here: the calls of its JSON remote API that
// JenkinsQueueInspector and JenkinsConnection (com.torrotro.xltest.jenkins) make, for a job of any
// name, on loopback.
// A build runs its commandLine parameter with sh in the workspace folder, its parameters in the
// environment as Jenkins gives them, and ends SUCCESS when that exits 0, else FAILURE; a stopped
// build ends ABORTED.
package com.torrotro.jenkins.server;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minidev.json.JSONValue;

/**
 * Usage: JenkinsStandIn port workspace [quietPeriodSeconds]. Listens on 127.0.0.1; the folder
 * workspace is the workspace of every job. A triggered build waits in the queue for the quiet
 * period (default 0), then runs.
 */
public class JenkinsStandIn {

    private static final Pattern BUILD_WITH_PARAMETERS = Pattern.compile("/job/([^/]+)/buildWithParameters");
    private static final Pattern JOB = Pattern.compile("/job/([^/]+)/api/json");
    private static final Pattern BUILD = Pattern.compile("/job/([^/]+)/(\\d+)/api/json");
    private static final Pattern STOP = Pattern.compile("/job/([^/]+)/(\\d+)/stop");
    private static final Pattern WORKSPACE_ZIP = Pattern.compile("/job/([^/]+)/ws/(.*)/\\*zip\\*/[^/]*");

    private final File workspace;
    private final long quietPeriodMillis;
    private final HttpServer server;
    private final List<Build> queue = new ArrayList<Build>();
    /** Newest first, as Jenkins lists them. */
    private final List<Build> builds = new ArrayList<Build>();
    private int nextQueueId = 1;
    /** The Authorization header every request must carry, or null when anyone may call. */
    private volatile String authorization;

    /** A queued item, which becomes a build with a number when it leaves the queue. */
    private static class Build {
        final int queueId;
        final String job;
        final Map<String, String> parameters;
        int number;
        String result;
        Process process;

        Build(int queueId, String job, Map<String, String> parameters) {
            this.queueId = queueId;
            this.job = job;
            this.parameters = parameters;
        }

        Map<String, Object> parametersAction() {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                list.add(object("name", parameter.getKey(), "value", parameter.getValue()));
            }
            return object("parameters", list);
        }
    }

    public JenkinsStandIn(int port, File workspace, long quietPeriodMillis) throws IOException {
        this.workspace = workspace.getCanonicalFile();
        this.quietPeriodMillis = quietPeriodMillis;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** From now on a request without this user's HTTP Basic credentials is refused, as by a Jenkins with security on. */
    public void requireUser(String username, String password) {
        authorization = "Basic " + BaseEncoding.base64().encode((username + ":" + password).getBytes(Charsets.UTF_8));
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher m;
        if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "Authentication required");
        } else if ((m = BUILD_WITH_PARAMETERS.matcher(path)).matches()) {
            Build item = enqueue(m.group(1), query);
            exchange.getResponseHeaders().set("Location", baseUrl(exchange) + "queue/item/" + item.queueId + "/");
            send(exchange, 201, "");
        } else if (path.equals("/queue/api/json")) {
            sendJson(exchange, object("items", queueItems()));
        } else if (path.equals("/queue/cancelItem")) {
            send(exchange, cancel(Integer.parseInt(query.get("id"))) ? 204 : 404, "");
        } else if ((m = JOB.matcher(path)).matches()) {
            // Each build is listed with its result, url, builtOn and parameters whatever depth or
            // tree the request asks for, whereas Jenkins at its default depth gives only a few
            // fields per build, such as number and url.
            sendJson(exchange, object("builds", builds(m.group(1), baseUrl(exchange))));
        } else if ((m = BUILD.matcher(path)).matches()) {
            Build build = build(m.group(1), Integer.parseInt(m.group(2)));
            if (build == null) {
                send(exchange, 404, "No build " + m.group(2) + " of " + m.group(1));
            } else {
                // Only number and result are given, whereas Jenkins also gives fields such as
                // building, duration and timestamp.
                sendJson(exchange, object("number", build.number, "result", result(build)));
            }
        } else if ((m = STOP.matcher(path)).matches() && "POST".equals(exchange.getRequestMethod())) {
            Build build = build(m.group(1), Integer.parseInt(m.group(2)));
            if (build != null) {
                abort(build);
            }
            send(exchange, build != null ? 200 : 404, "");
        } else if ((m = WORKSPACE_ZIP.matcher(path)).matches()) {
            sendZip(exchange, m.group(2));
        } else {
            send(exchange, 404, "Not found: " + path);
        }
    }

    private synchronized Build enqueue(String job, Map<String, String> parameters) {
        final Build item = new Build(nextQueueId++, job, parameters);
        queue.add(item);
        new Thread("build of queue item " + item.queueId) {
            @Override
            public void run() {
                try {
                    Thread.sleep(quietPeriodMillis);
                    runBuild(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        return item;
    }

    private void runBuild(Build build) throws IOException, InterruptedException {
        synchronized (this) {
            if (!queue.remove(build)) {
                return;
            }
            build.number = 1;
            for (Build other : builds) {
                if (other.job.equals(build.job)) {
                    build.number = Math.max(build.number, other.number + 1);
                }
            }
            builds.add(0, build);
        }
        int exitCode = 0;
        String commandLine = build.parameters.get("commandLine");
        if (commandLine != null) {
            // In a session of its own, so that stopping the build ends all that it started
            ProcessBuilder processBuilder = new ProcessBuilder("setsid", "sh", "-c", commandLine).directory(workspace).inheritIO();
            processBuilder.environment().putAll(build.parameters);
            synchronized (this) {
                if (build.result != null) {
                    return;
                }
                build.process = processBuilder.start();
            }
            exitCode = build.process.waitFor();
        }
        synchronized (this) {
            if (build.result == null) {
                build.result = exitCode == 0 ? "SUCCESS" : "FAILURE";
            }
        }
    }

    private synchronized boolean cancel(int queueId) {
        for (Build item : queue) {
            if (item.queueId == queueId) {
                return queue.remove(item);
            }
        }
        return false;
    }

    private synchronized void abort(Build build) {
        if (build.result == null) {
            build.result = "ABORTED";
            if (build.process != null) {
                kill(build.process);
            }
        }
    }

    /**
     * Ends the session that the process leads. Process.pid() is there from Java 9, which this runs
     * on; the classes are built for Java 8.
     */
    private static void kill(Process process) {
        try {
            Object pid = Process.class.getMethod("pid").invoke(process);
            new ProcessBuilder("kill", "-TERM", "--", "-" + pid).inheritIO().start().waitFor();
        } catch (Exception e) {
            process.destroy();
        }
    }

    private synchronized String result(Build build) {
        return build.result;
    }

    private synchronized Build build(String job, int number) {
        for (Build build : builds) {
            if (build.job.equals(job) && build.number == number) {
                return build;
            }
        }
        return null;
    }

    private synchronized List<Map<String, Object>> queueItems() {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (Build item : queue) {
            // A queue item carries only its id and parameters, whereas Jenkins also gives fields
            // such as task and why.
            items.add(object("id", item.queueId, "actions", Collections.singletonList(item.parametersAction())));
        }
        return items;
    }

    private synchronized List<Map<String, Object>> builds(String job, String baseUrl) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Build build : builds) {
            if (build.job.equals(job)) {
                list.add(object("number", build.number, "result", build.result, "url", baseUrl + "job/" + job + "/" + build.number + "/",
                        "builtOn", "", "actions", Collections.singletonList(build.parametersAction())));
            }
        }
        return list;
    }

    /**
     * The folder path of the workspace as a zip whose entries start with the folder's name, or
     * with "workspace" for the workspace itself.
     */
    private void sendZip(HttpExchange exchange, String path) throws IOException {
        File folder = new File(workspace, path).getCanonicalFile();
        boolean inWorkspace = folder.equals(workspace) || folder.getPath().startsWith(workspace.getPath() + File.separator);
        if (!inWorkspace || !folder.isDirectory()) {
            send(exchange, 404, "No folder " + path + " in the workspace");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, 0);
        try (ZipOutputStream zip = new ZipOutputStream(exchange.getResponseBody())) {
            addToZip(zip, folder, folder.equals(workspace) ? "workspace" : folder.getName());
        }
    }

    private void addToZip(ZipOutputStream zip, File file, String name) throws IOException {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                addToZip(zip, child, name + "/" + child.getName());
            }
        } else {
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(file.lastModified());
            zip.putNextEntry(entry);
            Files.copy(file, zip);
            zip.closeEntry();
        }
    }

    private static String baseUrl(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equalsSign = pair.indexOf('=');
                if (equalsSign > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equalsSign), "UTF-8"), URLDecoder.decode(pair.substring(equalsSign + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> object = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static void sendJson(HttpExchange exchange, Map<String, Object> json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        send(exchange, 200, JSONValue.toJSONString(json));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(Charsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: JenkinsStandIn port workspace [quietPeriodSeconds]");
            System.exit(1);
        }
        // The quiet period defaults to 0 here, whereas Jenkins waits 5 seconds by default.
        long quietPeriodSeconds = args.length > 2 ? Long.parseLong(args[2]) : 0;
        JenkinsStandIn jenkins = new JenkinsStandIn(Integer.parseInt(args[0]), new File(args[1]), quietPeriodSeconds * 1000);
        System.out.println("Jenkins stand-in on http://127.0.0.1:" + jenkins.getPort() + "/ with workspace " + jenkins.workspace);
    }
}
