/*
 * Sends HTTP GET, POST, PUT and DELETE requests through one client and keeps the last response for
 * later checks. Each request sets an Accept header taken from the current response parser, and
 * each request body is sent as UTF-8. After execution the whole body is read into a string and
 * handed straight to the parser. The status, header, content and path accessors then read that
 * stored response, and they throw if no request has been made yet.
 */
package com.torrotro.xltest.utils;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helps doing Http Get, Post, Put and Delete requests by url and verify json responses.
 */
public class JsonOverHttpHelper {

    private static final Logger LOG = LoggerFactory.getLogger(JsonOverHttpHelper.class.getName());

    /**
     * Not final, so setHttpClient can swap it for another client.
     */
    private HttpClient httpClient = new DefaultHttpClient();
    /**
     * The same context is passed with every request this helper sends.
     */
    private final HttpContext localContext;
    private ResponseParser responseParser;
    private String contentType;

    /**
     * Null until the first request; every request overwrites it together with content.
     */
    private HttpResponse response;
    private String content;

    public JsonOverHttpHelper() {
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        localContext = new BasicHttpContext();
        // The JSON parser is the default until expectOutput selects another.
        expectOutput("json");
    }

    public void expectOutput(String format) {
        // Only "json" is recognised, in any letter case; any other format leaves the current
        // parser unchanged.
        if ("json".equalsIgnoreCase(format)) {
            responseParser = new JsonResponseParser();
        }
    }

    public void httpGetRequest(String url) throws Exception {
        LOG.info("doing a get on: " + url);
        HttpGet request = new HttpGet(url);
        addDefaultHeaders(request);
        executeRequest(request);
    }

    public void httpDeleteRequest(String url) throws Exception {
        LOG.info("doing a delete on: " + url);
        HttpDelete request = new HttpDelete(url);
        addDefaultHeaders(request);
        executeRequest(request);
    }

    private void addDefaultHeaders(HttpMessage httpMessage) {
        httpMessage.setHeader("Accept", responseParser.acceptedMimeType());
    }

    public void httpPostRequest(String url, String content) throws Exception {
        LOG.info("doing a post on: " + url + " with content: " + content);
        HttpPost request = new HttpPost(url);
        // The content type comes from getContentTypeForSubmittedData, and the text is encoded as
        // UTF-8.
        StringEntity entity = new StringEntity(content, getContentTypeForSubmittedData(), "UTF-8");
        request.setEntity(entity);
        addDefaultHeaders(request);
        executeRequest(request);
    }

    public void httpPutRequest(String url, String content) throws Exception {
        LOG.info("doing a put on: " + url + " with content: " + content);
        HttpPut request = new HttpPut(url);
        StringEntity entity = new StringEntity(content, getContentTypeForSubmittedData(), "UTF-8");
        request.setEntity(entity);
        addDefaultHeaders(request);
        executeRequest(request);
    }

    private String getContentTypeForSubmittedData() {
        // When setContentType has not been called, or was set to null, POST and PUT bodies use the
        // parser's accepted MIME type.
        return contentType != null ? contentType : responseParser.acceptedMimeType();
    }

    private void executeRequest(HttpUriRequest request) throws Exception {
        response = httpClient.execute(request, localContext);
        // The body is read fully and parsed at once, whatever the status code, so path and
        // pathCount always answer for the latest response.
        content = EntityUtils.toString(response.getEntity());
        responseParser.parse(content);
    }

    public int statusCode() {
        assertResponse();
        return response.getStatusLine().getStatusCode();
    }

    public String contentType() {
        return header("Content-Type");
    }

    public String header(String header) {
        assertResponse();
        Header headerValue = response.getFirstHeader(header);
        // Returns the first header with that name, or null when the response has none.
        return headerValue != null ? headerValue.getValue() : null;
    }

    public String content() {
        assertResponse();
        return content;
    }

    public boolean contentContains(String substring) {
        assertResponse();
        return content.contains(substring);
    }

    public Object path(String path) {
        assertResponse();
        // Evaluated by the parser against the content it parsed for the last response.
        Object valueOnPath = responseParser.getValue(path);
        LOG.info(responseParser.getClass().getName() + " got value: " + valueOnPath + " on path: " + path);
        return valueOnPath;
    }

    public int pathCount(String path) {
        assertResponse();
        return responseParser.getCount(path);
    }

    private void assertResponse() {
        if (response == null) {
            // Thrown until one of the four request methods has set a response, not only GET or
            // POST.
            throw new AssertionError("First perform a Http GET or POST request");
        }
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }
}
