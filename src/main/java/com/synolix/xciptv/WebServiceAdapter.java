/*
 * Reads a whole response into memory and decodes it as UTF-8, whatever charset the server
 * declares. A caller cannot tell a failed request from an empty body, since both give "".
 */
package com.synolix.xciptv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a server's answer with a plain HTTP GET.
 */
public class WebServiceAdapter {

    // The body of the answer, or "" when the request fails.
    public String getJSONFromUrl(String url) {
        // A malformed URL throws MalformedURLException, which is an IOException, so it also yields
        // "". The stream is closed on every path.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
