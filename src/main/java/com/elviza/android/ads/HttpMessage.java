/*
 * Wraps one URL and performs either a GET that returns the body as a string or a JSON POST that
 * returns the status and the body. Both refuse non-https URLs by answering the literal "insecure"
 * instead of throwing. Both build their connection through open(), which applies the base-URL
 * override and the timeouts. The connection is always disconnected in a finally block, and bodies
 * are read fully and decoded as UTF-8.
 */
package com.elviza.android.ads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * One HTTP request to the ad servers. Only https URLs are fetched; any other URL answers
 * "insecure" without connecting. When the system property elviza.ads.baseUrl is set (for example
 * to http://127.0.0.1:8765), every request goes to that base URL instead, keeping its path and
 * query.
 */
public class HttpMessage {
    public static final String BASE_URL_PROPERTY = "elviza.ads.baseUrl";
    private static final String INSECURE = "insecure";

    private final URL url;

    public HttpMessage(String url) throws MalformedURLException {
        // The constructor only parses the URL; a malformed string fails here, before any network
        // use.
        this.url = new URL(url);
    }

    /**
     * GET; a status of 400 or more throws.
     */
    public String getString() throws IOException {
        // The scheme check uses the URL given to the constructor, not the override, so an http
        // base URL is still reached when the request URL is https.
        if (!"https".equals(url.getProtocol())) {
            return INSECURE;
        }
        HttpURLConnection connection = open();
        try {
            // getInputStream is what throws for an error status, and the finally block still
            // disconnects.
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * POSTs a JSON body and answers the status and the body, whatever the status.
     */
    public HttpResponse post(String jsonBody) throws IOException {
        HttpResponse response = new HttpResponse();
        if (!"https".equals(url.getProtocol())) {
            // A non-https URL leaves statusCode at 0, which callers can tell from any real status.
            response.body = INSECURE;
            return response;
        }
        HttpURLConnection connection = open();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
            response.statusCode = connection.getResponseCode();
            // Error statuses are read from the error stream, which can be null when the server
            // sent no body; the body is then empty.
            InputStream in = response.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.body = in != null ? read(in) : "";
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open() throws IOException {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        // Trailing slashes are stripped from the base before the original path and query are
        // appended, so a base ending in "/" joined with "/v1/ad?x=1" has exactly one slash between
        // them.
        URL target = baseUrl == null ? url : new URL(baseUrl.replaceAll("/+$", "") + url.getFile());
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setHostnameVerifier(new NullHostNameVerifier());
        }
        // The same constant bounds both the connect wait and the read wait.
        connection.setConnectTimeout(LVDOConstants.HTTP_CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(LVDOConstants.HTTP_CONNECT_TIMEOUT_MILLIS);
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        // The try-with-resources closes the stream once it has been read to the end, including the
        // error stream from post.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    public static class HttpResponse {
        /**
         * 0 when no request was made, otherwise the HTTP status.
         */
        public int statusCode;
        public String body;
    }
}
