/*
 * Loads a bitmap for a URL on a background task and keeps a copy of the downloaded bytes in the
 * app cache directory, under a name derived from the URL. doInBackground first may start a cleanup
 * thread. It then tries to decode the cached file, and when that file is absent or undecodable it
 * downloads the URL, writes it to disk through writeToCache and decodes the reopened file. All
 * instances share the cleanup timing through the static lastCleanupTime.
 */
package com.elviza.android.ads.pangle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.elviza.android.ads.AsyncTask;
import com.elviza.android.ads.ChocolateLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadBitmapTask extends AsyncTask<URL, Bitmap> {

    private static final String TAG = "PangleMediatorDBT";
    private static final String CACHE_FILE_PREFIX = "pangleCache-";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms between cleanup scans.
     */
    private static final Long cleanupInterval = 24 * 60 * 60 * 1000L; //once per 24 hours
    /**
     * Four intervals, 345,600,000 ms, so files older than four days are deleted.
     */
    private static final Long cacheMaxAge = cleanupInterval * 4;
    /**
     * Starts at 0, so the first task in a process always starts a scan.
     */
    private static long lastCleanupTime;

    private final Context context;

    public DownloadBitmapTask(final Context context) {
        this.context = context;
    }

    private String cacheFileName(URL url) {
        // Uses only the URL's path and query (getFile), not its host; hashCode may be negative,
        // giving names such as pangleCache--123.
        return CACHE_FILE_PREFIX + url.getFile().hashCode();
    }


    private void deleteOldCacheFiles() {
        final long currentTime = System.currentTimeMillis();
        // Example: a scan that ended 10 hours ago gives 36,000,000 < 86,400,000, so no scan
        // starts.
        if ((currentTime - lastCleanupTime) < cleanupInterval) {
            ChocolateLogger.i(TAG, "deleteCacheFiles. check for old cache files later.");
            //check again later.
            return;
        }

        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {

                    // The filter keeps only files with the cache prefix, so no other file in the
                    // cache directory is deleted here.
                    File[] files = context.getCacheDir().listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return (name != null && name.startsWith(CACHE_FILE_PREFIX));
                        }
                    });

                    // listFiles returns null when the directory can't be listed.
                    if (files == null) {
                        return;
                    }
                    for (File file : files) {
                        long age = System.currentTimeMillis() - file.lastModified();
                        if (age > cacheMaxAge) {
                            file.delete();
                            ChocolateLogger.i(TAG, "deleteCacheFiles. removed: " + file.getName());
                        }
                    }

                } catch (Exception e) {
                    ChocolateLogger.e(TAG, "deleteCacheFiles failed", e);
                }
                //reset the timer so we can try again later.
                lastCleanupTime = System.currentTimeMillis();

            }
        };
        thread.start();
    }


    @Override
    public Bitmap doInBackground(URL... urls) {

        // Cleanup runs on its own thread, so this call does not wait for it.
        deleteOldCacheFiles();

        URL url = urls[0];
        File cacheFile = cacheFile(url);
        // A cached file that decodes to null or throws falls through to a fresh download, which
        // overwrites it.
        if (cacheFile.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(cacheFile);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                ChocolateLogger.i(TAG, "file: " + cacheFile.getName() + " size: " + cacheFile.length() + " bitmap: " + bitmap);
                inputStream.close();
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "", e);
            }
        }

        try {

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            InputStream inputStream = connection.getInputStream();
            BufferedInputStream bufferedIs = new BufferedInputStream(inputStream);

            // The response is copied to disk first, and the bitmap is decoded from the written
            // file rather than from the network stream.
            FileInputStream cachedInputStream = writeToCache(url, bufferedIs);

            inputStream.close();
            bufferedIs.close();

            // When writeToCache fails it returns null, and BitmapFactory returns null for a null
            // stream, so the task yields null.
            Bitmap bitmap = BitmapFactory.decodeStream(cachedInputStream);
            if (cachedInputStream != null) {
                cachedInputStream.close();
            }
            return bitmap;

        } catch (Exception e) {
            ChocolateLogger.e(TAG, "doInBackground failed", e);
        }
        // Any network or I/O failure ends here with a null bitmap.
        return null;
    }


    private File cacheFile(URL url) {
        // Reads, writes and cleanup all use this path, so a file written for a URL is found again
        // by the next task.
        final String cacheFilePath = context.getCacheDir().getPath() + "/" + cacheFileName(url);
        return new File(cacheFilePath);
    }

    @Nullable
    @WorkerThread
    private FileInputStream writeToCache(URL url, InputStream is) {

        File cacheFile = cacheFile(url);

        byte[] buffer = new byte[1024];
        int size;

        FileInputStream fileInputStream = null;
        FileOutputStream fos = null;

        try {

            fos = new FileOutputStream(cacheFile);
            // read returns -1 at end of stream, which ends the loop; each chunk is at most 1024
            // bytes.
            while ((size = is.read(buffer)) > 0) {
                fos.write(buffer, 0, size);
            }
            fos.flush();
            fos.close();

            ChocolateLogger.i(TAG, "saved url to disk: url: " + url + " file: " + cacheFile.getName() + " size: " + cacheFile.length());

            // The caller owns this stream and closes it.
            fileInputStream = new FileInputStream(cacheFile);

        } catch (Exception e) {
            ChocolateLogger.e(TAG, "saveFile failed", e);
            // A partial file is closed and deleted, so no later task decodes it.
            try {
                if (fos != null) fos.close();
            } catch (Exception ignored) {
            }
            cacheFile.delete();
        }

        return fileInputStream;
    }

    public static Context getContext(final DownloadBitmapTask dbt) {
        return dbt.context;
    }

    public static Long getCacheMaxAge() {
        return cacheMaxAge;
    }

    /**
     * Returns the value it set; setting 0 makes the next doInBackground start a scan.
     */
    public static long setLastCleanupTime(long lastCleanupTIme) {
        lastCleanupTime = lastCleanupTIme;
        return lastCleanupTIme;
    }
}
