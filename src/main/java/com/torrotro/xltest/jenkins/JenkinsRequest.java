package com.torrotro.xltest.jenkins;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET and POST calls to the Jenkins remote API, with HTTP Basic authentication when a user is
 * given. The answer comes back with its status code whatever that is; the body of an error
 * answer is its content.
 */
public class JenkinsRequest {

    private final String authorization;

    public JenkinsRequest() {
        authorization = null;
    }

    public JenkinsRequest(String username, String password) {
        String userPassword = username + ":" + (password != null ? password : "");
        authorization = "Basic " + BaseEncoding.base64().encode(userPassword.getBytes(Charsets.UTF_8));
    }

    public StatusCodeAndContent httpGetRequest(URL url) throws IOException {
        return request("GET", url);
    }

    public StatusCodeAndContent httpPostRequest(URL url) throws IOException {
        return request("POST", url);
    }

    private StatusCodeAndContent request(String method, URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method);
            if (authorization != null) {
                conn.setRequestProperty("Authorization", authorization);
            }
            int statusCode = conn.getResponseCode();
            InputStream body = statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (body == null) {
                return new StatusCodeAndContent(statusCode, "");
            }
            try (InputStreamReader reader = new InputStreamReader(body, Charsets.UTF_8)) {
                return new StatusCodeAndContent(statusCode, CharStreams.toString(reader));
            }
        } finally {
            conn.disconnect();
        }
    }
}
