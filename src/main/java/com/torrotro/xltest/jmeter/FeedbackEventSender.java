package com.torrotro.xltest.jmeter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.jorphan.logging.LoggingManager;
import org.apache.log.Logger;

/**
 * POSTs each event, as the JSON of its toString, to the XL Test URL. User info in the URL
 * (http://user:password@host/...) is sent as HTTP Basic authentication.
 */
public class FeedbackEventSender implements Feedback {

    final private static Logger LOG = LoggingManager.getLoggerForClass();

    private final URL url;

    public FeedbackEventSender(URL url) {
        this.url = url;
    }

    @Override
    public void found(Object event) {
        String json = event.toString();
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (url.getUserInfo() != null) {
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(url.getUserInfo().getBytes(StandardCharsets.UTF_8)));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            if (status >= 300) {
                LOG.error("XL Test answered " + status + " to event " + json);
            }
        } catch (IOException e) {
            // Like an invalid URL, an unreachable XL Test does not fail the JMeter test.
            LOG.error("Unable to send event " + json + " to " + url, e);
        }
    }
}
