/*
 * Reads and writes a user id and a total in-app purchase amount in the app's default
 * SharedPreferences. Every method catches exceptions and logs them. The getters then return the
 * same fallback as a missing key, 0 or null, so callers cannot tell a failed read from an unset
 * value.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.preference.PreferenceManager;

class SegmentsABUtil {
    private static final String TAG = "SegmentsAB";
    private static final String USER_ID_KEY = "com.vdopia.ads.lw.chocolate_userid";
    private static final String TOTAL_IN_APP_PURCHASES_KEY = "com.vdopia.ads.lw.total-inapp-purchases";

    public static float getTotalInAppPurchases(Context context) {
        try {
            // If the key holds a value of another type, getFloat throws ClassCastException, which
            // is caught and turns into 0.
            return PreferenceManager.getDefaultSharedPreferences(context).getFloat(TOTAL_IN_APP_PURCHASES_KEY, 0);
        } catch(Exception e) {
            ChocolateLogger.e(TAG, "getTotalInAppPurchases() failed", e);
            return 0;
        }
    }

    public static String getUserId(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_ID_KEY, null);
        } catch(Exception e) {
            ChocolateLogger.e(TAG, "getUserId() failed", e);
            return null;
        }
    }

    public static void setTotalInAppPurchases(Context context, float iapTotal) {
        try {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following get sees the new value.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putFloat(TOTAL_IN_APP_PURCHASES_KEY, iapTotal).apply();
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "setTotalInAppPurchases() failed", e);
        }
    }

    public static void setUserId(Context context, String userId) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(USER_ID_KEY, userId).apply();
        } catch(Exception e) {
            ChocolateLogger.e(TAG, "setUserId() failed", e);
        }
    }
}
