/*
 * Sends stored tracking data to a server at most once every thirty minutes. start does the work on
 * the calling thread, while startAsync hands it to a worker thread with the application context.
 * postPendingTrackers first checks and updates a timestamp in the default shared preferences.
 * Then, holding a lock on the TrackingDb instance, it reads the stored auctions and takes the
 * endpoint from the first item of the first auction. It posts a payload built by TrackingHelper
 * there and deletes all auctions only when the server answers HTTP 200.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

class TrackingManager {

    private static final String LOG_TAG = "TrackerManager";

    /**
     * Preference key for the wall-clock time in milliseconds of the last attempt that passed the
     * interval check.
     */
    private static final String LAST_TRACKER_TS_KEY = "com.vdopia.ads.lw.LAST_TRACKER_TS";

    /**
     * Interval by which all tracking attempts cannot be spaced out any less.
     */
    private static final long TRACKER_INTERVAL_MS = 30 * 60 * 1000; // 30 minutes

    public TrackingManager() {
    }

    public static void start(Context context) {
        postPendingTrackers(context);
    }

    public static void startAsync(final Context context) {

        LVDOAdUtil.runOnWorkerThreadWithPriority(new Runnable() {
            @Override
            public void run() {
                // Passing the application context keeps the queued job from holding on to a
                // caller's Activity context.
                TrackingManager.start(context.getApplicationContext());
            }
        }, 1);

    }

    /**
     * Consumes the pending trackers stored in the tracking database and sends them.
     */
    private static void postPendingTrackers(Context context) {

        long lastRun = 0;
        try {
            lastRun = PreferenceManager.getDefaultSharedPreferences(context).getLong(LAST_TRACKER_TS_KEY, 0);
            long now = System.currentTimeMillis();
            // Example: the last run was at 1,000,000 ms and now is 2,000,000 ms, so the gap of
            // 1,000,000 is below 1,800,000 and the method returns. With no stored value the
            // default is 0, so the gap is large and the send goes ahead.
            if (now - lastRun < TRACKER_INTERVAL_MS) {
                ChocolateLogger.d(LOG_TAG, "onHandleWork: checked too soon.  wait some more.");
                return;
            }

            // The timestamp is written before anything is sent, so a failed post still counts as
            // an attempt and the next one waits the full interval.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(
                    LAST_TRACKER_TS_KEY,
                    System.currentTimeMillis()
            ).apply();
        } catch (Throwable t) {
            // A preference failure is only logged, and control falls through to the send with no
            // interval check.
            ChocolateLogger.e(LOG_TAG, "onHandleWork. failed to check LAST_TRACKER_TS: " + t);
        }
        try {

            // Reading, posting and deleting run under one lock, so other code that locks the same
            // object cannot change the rows between the send and the delete.
            synchronized (TrackingDb.getInstance(context)) {

                List<TrackingDb.Auction> auctions = TrackingDb.getInstance(context).getAllAuctions();

                if (auctions == null || auctions.isEmpty()) {
                    ChocolateLogger.d(LOG_TAG, "onHandleWork: no tracking work to do (111)");
                    return;
                }


                if (auctions.get(0).items == null || auctions.get(0).items.isEmpty()) {
                    ChocolateLogger.d(LOG_TAG, "onHandleWork: no tracking work to do (222)");
                    return;
                }

                // Only the first item of the first auction supplies the endpoint, read from its
                // extra1 field.
                String endPoint = auctions.get(0).items.get(0).extra1;


                JSONObject pending = TrackingHelper.buildPayload(context);
                HttpMessage.HttpResponse resp = new HttpMessage(endPoint).post(pending.toString());

                ChocolateLogger.d(LOG_TAG, "onHandleWork: tracking result: " + resp);
                // Any status other than 200 keeps the rows, so they are sent again on a later run.
                if (resp.statusCode == HttpURLConnection.HTTP_OK) {
                    // delete
                    TrackingDb.getInstance(context).deleteAllAuctions();
                    ChocolateLogger.i(LOG_TAG, "posted tracker (3): " + endPoint + " -> " + pending.toString());
                }

            }

        } catch (Throwable t) {
            // Any throwable, including network errors, is logged and swallowed, and the stored
            // auctions stay in place.
            ChocolateLogger.e(LOG_TAG, "onHandleWork() failed", t);
        }

    }

}
