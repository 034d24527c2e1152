// Stands in for the maker's license server (xlt.license.server.url), which cannot be had: it takes
// license requests on loopback and refuses every one, so no license is ever made.
package com.torrotro.license.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Usage: RefusingLicenseServer [port] (default 6517). Listens on 127.0.0.1; every request gets 403.
 */
public class RefusingLicenseServer {

    public static final String REFUSAL = "License requests are not granted by this server.";

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try (InputStream in = exchange.getRequestBody()) {
                    while (in.read() != -1) {
                        // the request is read and not granted
                    }
                }
                byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(403, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6517;
        start(port);
        System.out.println("License server stand-in refusing all requests on http://127.0.0.1:" + port + "/api/license");
    }
}
