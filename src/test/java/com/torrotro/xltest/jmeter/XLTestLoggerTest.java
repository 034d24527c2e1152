package com.torrotro.xltest.jmeter;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.apache.jmeter.control.LoopController;
import org.apache.jmeter.engine.StandardJMeterEngine;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerProxy;
import org.apache.jmeter.testelement.TestPlan;
import org.apache.jmeter.threads.ThreadGroup;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jorphan.collections.HashTree;
import org.apache.jorphan.collections.ListedHashTree;
import org.apache.jorphan.logging.LoggingManager;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs a plan in JMeter's engine, in a JVM of its own that has XLTEST_URL set, against a loopback
 * server that answers the samplers and records the events.
 */
public class XLTestLoggerTest {

    @Test
    public void sendsStartFailureAndEndEventsToXlTestUrl() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            int status = exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404;
            if ("POST".equals(exchange.getRequestMethod())) {
                events.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization")
                        + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        File log = File.createTempFile("jmeter", ".log");
        try {
            String port = String.valueOf(server.getAddress().getPort());
            ProcessBuilder jmeter = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), XLTestLoggerTest.class.getName(), port)
                    .redirectErrorStream(true).redirectOutput(log);
            jmeter.environment().put("XLTEST_URL", "http://xl:secret@127.0.0.1:" + port + "/api/internal/test/spec1/run1");
            int exit = jmeter.start().waitFor();
            assertEquals(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8), 0, exit);
        } finally {
            server.stop(0);
            log.delete();
        }

        assertEquals(3, events.size());
        assertThat(events.get(0), startsWith("/api/internal/test/spec1/run1 Basic eGw6c2VjcmV0 application/json {\"type\":\"start:jmeter\",\"timestamp\":"));
        assertThat(events.get(1), startsWith("/api/internal/test/spec1/run1 Basic eGw6c2VjcmV0 application/json {\"type\":\"summary:jmeter\",\"start\":"));
        assertThat(events.get(1), containsString(",\"errorCount\":1}"));
        assertThat(events.get(2), startsWith("/api/internal/test/spec1/run1 Basic eGw6c2VjcmV0 application/json {\"type\":\"finish:jmeter\",\"timestamp\":"));
    }

    /**
     * The JMeter side: one user runs a passing and a failing sampler against the loopback server
     * on port args[0], with the XL Test listener in the plan, headless.
     */
    public static void main(String[] args) throws Exception {
        File properties = File.createTempFile("jmeter", ".properties");
        try (InputStream in = XLTestLoggerTest.class.getResourceAsStream("/bin/jmeter.properties")) {
            Files.copy(in, properties.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        JMeterUtils.loadJMeterProperties(properties.getPath());
        JMeterUtils.initLocale();
        LoggingManager.setPriority("WARN");

        LoopController loop = new LoopController();
        loop.setLoops(1);
        loop.setFirst(true);
        loop.initialize();
        ThreadGroup users = new ThreadGroup();
        users.setNumThreads(1);
        users.setRampUp(0);
        users.setSamplerController(loop);

        HashTree plan = new ListedHashTree();
        HashTree thread = plan.add(new TestPlan("XL Test listener")).add(users);
        thread.add(sampler("passing", "/ok", args[0]));
        thread.add(sampler("failing", "/missing", args[0]));
        thread.add(new XLTestLogger());

        StandardJMeterEngine engine = new StandardJMeterEngine();
        engine.configure(plan);
        engine.run();
        properties.delete();
        System.exit(0);
    }

    private static HTTPSamplerProxy sampler(String name, String path, String port) {
        HTTPSamplerProxy sampler = new HTTPSamplerProxy("Java");
        sampler.setName(name);
        sampler.setDomain("127.0.0.1");
        sampler.setPort(Integer.parseInt(port));
        sampler.setPath(path);
        sampler.setMethod("GET");
        return sampler;
    }
}
