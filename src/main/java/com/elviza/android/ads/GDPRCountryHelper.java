/*
 * Tells whether the device is in a GDPR country, re-checking at most once every 24 hours. The last
 * check time and its result are kept in static fields and mirrored in default shared preferences,
 * so they survive process restarts.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

class GDPRCountryHelper {

    private static final String GDPR_COUNTRY_PREF_KEY
            = "com.elviza.android.ads.IS_GDPR_COUNTRY";
    private static final String COUNTRY_CHECK_PREF_KEY
            = "com.elviza.android.ads.COUNTRY_CHECK_KEY";
    private static final long COUNTRY_CHECK_INTERVAL_MS
            = TimeUnit.HOURS.toMillis(24);
    private static Long lastCountryCheckTime = null;
    private static boolean cachedIsGdprCountry = false;

    public GDPRCountryHelper() {
    }

    public static boolean isGdprCountry(final Context context) {
        // On the first call in a process, both values are loaded from preferences. A missing
        // stored time defaults to 0, which forces a fresh check below.
        if (lastCountryCheckTime == null) {
            lastCountryCheckTime = PreferenceManager.getDefaultSharedPreferences(context)
                    .getLong(COUNTRY_CHECK_PREF_KEY, 0);
            cachedIsGdprCountry = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(GDPR_COUNTRY_PREF_KEY, false);
        }

        // Once more than 24 hours have passed, the country is fetched again and tested against
        // GDPRUtil's code set. Both the new time and the result are saved.
        if (System.currentTimeMillis() - lastCountryCheckTime
                > COUNTRY_CHECK_INTERVAL_MS) {
            cachedIsGdprCountry = GDPRUtil.GDPR_COUNTRY_CODES
                    .contains(GDPRUtil.fetchCountryCode(context));
            lastCountryCheckTime = System.currentTimeMillis();

            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putLong(COUNTRY_CHECK_PREF_KEY, lastCountryCheckTime)
                    .putBoolean(GDPR_COUNTRY_PREF_KEY, cachedIsGdprCountry)
                    .apply();
        }
        return cachedIsGdprCountry;
    }
}
