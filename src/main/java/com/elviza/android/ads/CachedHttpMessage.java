/*
 * Extends HttpMessage with a file cache in the app's files directory, so a response body can be
 * returned without waiting on the network. When the file exists, getString reads it whole and
 * returns the stored copy at once. It also starts a background thread that fetches the body again
 * through fetchAndCache and rewrites the file only if the body changed, so the new body is seen
 * only on a later call. When no file exists, the fetch and write run on the calling thread and the
 * fresh body is returned.
 */
package com.elviza.android.ads;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;

class CachedHttpMessage extends HttpMessage {
    private static final String TAG = "CachedHttpMessage";
    private String fileName;
    private Context context;

    public CachedHttpMessage(Context context, String fileName, String url) throws MalformedURLException {
        super(url);
        this.fileName = fileName;
        this.context = context;
    }

    public CachedHttpMessage(String url) throws MalformedURLException {
        super(url);
    }

    @Override
    public String getString() throws IOException {

        // context and fileName are set only by the three-argument constructor, and this path
        // depends on both.
        String path = context.getFilesDir().getAbsolutePath() + "/" + fileName;

        final File cache = new File(path);

        // This is only the starting capacity; the builder grows for larger files.
        StringBuilder response = new StringBuilder(12000);

        if (cache.exists()) {
            BufferedReader rdr = new BufferedReader(new FileReader(cache));

            char[] buffer = new char[4096];
            // Read as is, line terminators included, so the copy equals the body it was saved from.
            for (int n; (n = rdr.read(buffer)) != -1; ) {
                response.append(buffer, 0, n);
            }
            rdr.close();

            // Serve the cached copy now and refresh it in the background
            new Thread() {
                @Override
                public void run() {
                    try {
                        // A failure here is only logged, since the caller has already been given
                        // the cached string.
                        cacheResponse(CachedHttpMessage.this, cache, response.toString());
                    } catch (Exception ex) {
                        ChocolateLogger.e(TAG, "getString() failed: ", ex);
                    }
                }
            }.start();

            ChocolateLogger.d(TAG, "returning cached response: " + response.length());
            return response.toString();
        }

        ChocolateLogger.d(TAG, "fetching remote data");
        return fetchAndCache(cache, null);
    }

    /**
     * Static entry point the anonymous thread uses to reach the private fetchAndCache on this
     * instance.
     */
    public static String cacheResponse(CachedHttpMessage c, File cache, String cachedString) throws IOException {
        return c.fetchAndCache(cache, cachedString);
    }

    private String fetchAndCache(File cache, String cachedString) throws IOException {
        String body = super.getString();

        // Comparing with the copy just read skips a rewrite when the server body is unchanged. On
        // the synchronous path cachedString is null, so the body is always written.
        if (cachedString != null && body != null && cachedString.equals(body)) {
            ChocolateLogger.d(TAG, "no need to save response again (same as cache): " + cachedString.length());
            return cachedString;
        }

        // FileWriter truncates the file, so the new body replaces the old contents entirely.
        FileWriter writer = new FileWriter(cache);
        writer.write(body);
        writer.flush();
        writer.close();
        ChocolateLogger.d(TAG, "saved response into cache: " + (body != null ? body.length() : 0));

        return body;
    }
}
