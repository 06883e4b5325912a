/*
 * Keeps the local price point table in step with a remote prices endpoint and answers key lookups
 * from it. checkForUpdates starts at most one background run of checkForUpdatesBlocking at a time
 * and returns at once when the in-memory last check time is under a day old. The blocking check
 * first fetches only the version number; when it is higher than the stored one, it downloads the
 * full list, rebuilds the table through TAMPricePointDb and records the new version.
 * canUsePricePoints tells callers whether findPricePoint is worth using: no refresh running and at
 * least one stored row.
 */
package com.elviza.android.ads.tam;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elviza.android.ads.AsyncTask;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.HttpMessage;
import com.elviza.android.ads.LVDOAdUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TAMPricePointService {
    private static final String LAST_CHECK_KEY = "elviza_last_pp_check";
    private static final String DB_VERSION_KEY = "elviza_pp_db_vers";
    private static final String TAG = "PricePointService";

    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    private static final AtomicBoolean checkInProgress = new AtomicBoolean(false);
    public static AtomicBoolean getCheckInProgress() {
        return checkInProgress;
    }

    /**
     * Covers the whole refresh, including the download before deleteAll and the moment between
     * deleteAll and insertPricePoints when the database's own flag is false.
     */
    private static final AtomicBoolean updating = new AtomicBoolean(false);

    public static boolean canUsePricePoints(Context context) {
        return !updating.get() &&
                !TAMPricePointDb.getInstance(context).isUpdating() &&
                TAMPricePointDb.getInstance(context).getCount() > 0;
    }

    /**
     * With versionOnly true the query asks only for the version number; with false it asks for the
     * full price list, and the API key from LVDOAdUtil forms the last path segment.
     */
    private static String buildPricesUrl(boolean versionOnly) {
        return new StringBuilder()
                .append("https://")
                .append("ads-api.example")
                .append("/adrerver/ssp/prices/")
                .append(LVDOAdUtil.getApiKey())
                .append("?versionOnly=")
                .append(versionOnly ? "true" : "false")
                .toString();
    }

    /**
     * A null or empty key returns null without opening the database; otherwise the same key is
     * tried against both the plain and the encoded column.
     */
    public static TAMPricePointDb.PricePoint findPricePoint(Context context, String key) {
        if (null == key || key.isEmpty()) {
            return null;
        }

        return TAMPricePointDb.getInstance(context).getPricePointBy(key, key);
    }

    /**
     * In-memory copy of the persisted check time; null until the preferences are first read.
     */
    public static Long lastCheckTime;
    private static long getLastCheckTime(SharedPreferences prefs) {
        if (null != lastCheckTime) {
            ChocolateLogger.i(TAG, "getLastPricePointCheck. optimized.");
            return lastCheckTime;
        }

        ChocolateLogger.i(TAG, "getLastPricePointCheck. first time.");

        // A missing entry reads as 0, so the first check always passes the one-day test, since the
        // current time minus 0 is far more than a day.
        lastCheckTime = prefs.getLong(LAST_CHECK_KEY, 0L);
        return lastCheckTime;
    }

    public static void checkForUpdatesBlocking(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (System.currentTimeMillis() - getLastCheckTime(prefs) < ONE_DAY_MILLIS) {
            ChocolateLogger.i(TAG, "checkForUpdatesBlocking.  already checked within 1 day.");
            return;
        }
        try {
            ChocolateLogger.i(TAG, "checkForUpdatesBlocking.. checking remote..");
            JSONObject rootJson = new JSONObject(new HttpMessage(buildPricesUrl(true)).getString());

            // With no stored version the default 0 makes any positive remote version trigger a
            // download.
            int currentVersion = prefs.getInt(DB_VERSION_KEY, 0);
            int targetVersion = rootJson.getInt("version");

            if (currentVersion < targetVersion) {
                updating.set(true);
                ChocolateLogger.i(TAG, "checkForUpdates.. updating to newer pp version..");
                rootJson = new JSONObject(new HttpMessage(buildPricesUrl(false)).getString());
                TAMPricePointDb.getInstance(context).deleteAll();
                TAMPricePointDb.getInstance(context).insertPricePoints(parsePricePoints(rootJson), 0);
                // The version is recorded only when rows were actually stored, so an empty or
                // failed download is retried on the next check.
                if (TAMPricePointDb.getInstance(context).getCount() > 0) {
                    prefs.edit().putInt(DB_VERSION_KEY, targetVersion).commit();
                }
                ChocolateLogger.i(TAG, "checkForUpdates.. updated to pp version: " + targetVersion);
            }
            else {
                ChocolateLogger.i(TAG, "checkForUpdates.. already in sync. version: " + targetVersion);
            }

            // The timestamp advances only for a non-empty table, so an empty table keeps being
            // checked instead of waiting a day.
            if (TAMPricePointDb.getInstance(context).getCount() > 0) {
                lastCheckTime = System.currentTimeMillis();
                prefs.edit().putLong(LAST_CHECK_KEY, lastCheckTime).commit();
            }
        }
        catch (Exception exc) {
            ChocolateLogger.e(TAG, "checkForUpdates failed", exc);
        }
        // Cleared after the catch so an HTTP or JSON exception does not leave lookups blocked.
        updating.set(false);
    }

    /**
     * The fast path uses only the in-memory time; while it is still null the background run loads
     * it from preferences.
     */
    public static void checkForUpdates(Context context) {
        if (null != lastCheckTime && System.currentTimeMillis() - lastCheckTime < ONE_DAY_MILLIS) {
            ChocolateLogger.i(TAG, "checkForUpdates.  already checked within 1 day.  optimized.");
            return;
        }

        // compareAndSet lets only one caller start the background task; onPostExecute clears the
        // flag once it finishes.
        if (checkInProgress.compareAndSet(false, true)) {
            new AsyncTask<Void, Void>() {
                @Override
                public Void doInBackground(Void... params) {
                    TAMPricePointService.checkForUpdatesBlocking(context);
                    return null;
                }

                @Override
                public void onPostExecute(Void aVoid) {
                    TAMPricePointService.getCheckInProgress().set(false);
                }
            }.execute();
        }
        else {
            ChocolateLogger.w(TAG, "checkForUpdates already in progress..");
        }
    }

    /**
     * Requires a pricePoints array whose entries all have key, encodedKey and price, otherwise a
     * JSONException is thrown; because it runs after deleteAll, a malformed list leaves the table
     * empty and the version unrecorded, so the next check tries again. Prices are read as doubles
     * and narrowed to float.
     */
    private static List<TAMPricePointDb.PricePoint> parsePricePoints(JSONObject rootJson) throws JSONException {
        JSONArray priceJsonList = rootJson.getJSONArray("pricePoints");

        List<TAMPricePointDb.PricePoint> pricePoints = new ArrayList<TAMPricePointDb.PricePoint>(priceJsonList.length());
        for (int i = 0; i < priceJsonList.length(); i++) {
            JSONObject pricePointJson = priceJsonList.getJSONObject(i);
            pricePoints.add(new TAMPricePointDb.PricePoint(
                    pricePointJson.getString("key"),
                    pricePointJson.getString("encodedKey"),
                    (float)pricePointJson.getDouble("price")));
        }

        ChocolateLogger.i(TAG, "#price points ingested: " + pricePoints.size());
        return pricePoints;
    }
}
