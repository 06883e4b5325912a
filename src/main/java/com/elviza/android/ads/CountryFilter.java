/*
 * Decides whether a demand partner may serve ads in the device's country. ingestPartners builds a
 * static map from partner name to allowed country codes out of the config JSON and writes each set
 * to default shared preferences under a prefixed key. isCountrySupported reads that map, and if
 * the static field is null (for example after a process restart), it first rebuilds the map from
 * the stored preferences. Partners with no list, test mode and any lookup exception all result in
 * the partner being allowed.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class CountryFilter {

    /**
     * Null until either ingestPartners or the first isCountrySupported call fills it.
     */
    public static Hashtable<String, Set<String>> partnerCountries;

    private static final String TAG = "CountryFilter";

    private static final String PREF_KEY_PREFIX = "fscn_";

    private static final String SUPPORTED_COUNTRIES_KEY = "supportedCountries";

    public CountryFilter() {
    }

    public static void ingestPartners(Context context, JSONObject demandPartnersJson) {
        // The map is replaced before parsing, so if "demandPartners" is missing the map ends up
        // empty and every partner is allowed. Entries already stored in preferences stay and are
        // not read back.
        partnerCountries = new Hashtable<>(20);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            if (!demandPartnersJson.has("demandPartners")) return;
            JSONArray demandPartnerJsonArray = demandPartnersJson.getJSONArray("demandPartners");
            for (int i = 0; i < demandPartnerJsonArray.length(); i++) {
                JSONObject currentDemandPartner = demandPartnerJsonArray.getJSONObject(i);
                if (currentDemandPartner.has("supportedCountries")) {
                    JSONArray currentJSONccs = currentDemandPartner.getJSONArray("supportedCountries");
                    // Partners with an empty or missing list get no entry, so they count as
                    // unrestricted.
                    if (currentJSONccs.length() > 0) {
                        Set<String> currentDemandPartnerSC = new HashSet<>();
                        for (int j = 0; j < currentJSONccs.length(); j++) {
                            currentDemandPartnerSC.add(currentJSONccs.getString(j));
                        }
                        partnerCountries.put(currentDemandPartner.getString("name"), currentDemandPartnerSC);
                        // The set is stored under PREF_KEY_PREFIX plus the partner name; for
                        // example, partner "X" is stored as "fscn_X".
                        preferences.edit().putStringSet(PREF_KEY_PREFIX + currentDemandPartner.getString("name"), currentDemandPartnerSC).apply();
                    }
                }
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "ingest failed", e);
        }
    }

    //block if supported cc is called & current device cc not in the set
    public static boolean isCountrySupported(Context context, String partnerName, String deviceCountryCode) {
        // Test mode skips filtering entirely.
        if (ElviZaAds.isTestModeEnabled()) return true;
        if (partnerCountries == null) {
            partnerCountries = new Hashtable<>(20);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            Set<String> keys = sp.getAll().keySet();
            for (String key : keys) {
                // Only prefixed keys are taken, and the prefix is cut off to recover the partner
                // name.
                if (key.startsWith(PREF_KEY_PREFIX)) {
                    partnerCountries.put(key.substring(PREF_KEY_PREFIX.length()), sp.getStringSet(key, new HashSet<String>()));
                }
            }
            ChocolateLogger.w(TAG, "static partner countries was cleared out. re-ingested. size: " + partnerCountries.size());
        }

        try {
            String cc = deviceCountryCode;
            if (cc == null) {
                // On API 24 and later the first locale in the list is used; older versions read
                // the single configuration locale.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cc = context.getResources().getConfiguration().getLocales().get(0).getCountry();
                } else {
                    cc = context.getResources().getConfiguration().locale.getCountry();
                }
            }
            if (!partnerCountries.containsKey(partnerName)) {
                return true;  //partners without a country list are allowed everywhere
            }
            // Matching is an exact, case-sensitive string lookup in the stored set.
            return partnerCountries.get(partnerName).contains(cc);
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "isCountrySupported failed", e);
        }
        // Reached only after an exception, and it allows the partner.
        return true;
    }

    /**
     * Passing null makes isCountrySupported take the code from the device locale.
     */
    public static boolean isCountrySupportedByDevice(Context context, String partnerName) {
        return CountryFilter.isCountrySupported(context, partnerName, null);
    }

}
