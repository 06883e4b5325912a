/*
 * Decides whether ad requests fall under GDPR and what consent the user has given, by reading IAB
 * consent keys from the app's default SharedPreferences. Whether GDPR applies and the consent
 * string are cached in static fields and feed getGdprUrlParams. A separate status from 0 to 5 is
 * computed in an AsyncTask by determineGdprStatus, kept in a static field and in preferences, then
 * handed to a GDPRStatusListener. refreshGdprStatus also registers a preference listener, so a
 * later change to any key starting with IABTCF schedules a delayed recheck, which can start SDK
 * initialization once the status is 0. All state is static and shared by every caller.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class GDPRUtil {
    private static final String TAG = "GDPRUtil";
    /**
     * Current key for whether GDPR applies, stored as a string; isGdprApplicable reads it before
     * LEGACY_GDPR_APPLICABLE_KEY.
     */
    private static final String SUBJECT_TO_GDPR_KEY = "IABConsent_SubjectToGDPR";
    private static final String CONSENT_STRING_KEY = "IABConsent_ConsentString";
    /**
     * Legacy keys are the only ones setGdprConsent writes; readers fall back to them when the
     * newer keys are absent.
     */
    private static final String LEGACY_GDPR_APPLICABLE_KEY = "com.vdopia.ads.lw.GDPRApplicable";
    private static final String LEGACY_CONSENT_STRING_KEY = "com.vdopia.ads.lw.IABConsentString";
    /**
     * Preference where storeGdprStatus persists the last computed status, so fetchStoredGdprStatus
     * can report it without recomputing.
     */
    private static final String GDPR_STATUS_KEY = "com.elviza.ads.local.GDPR_STATUS";

    private static final String GDPR_APPLIES_KEY = "IABTCF_gdprApplies";
    private static final String PURPOSE_ONE_TREATMENT_KEY = "IABTCF_PurposeOneTreatment";
    private static final String VENDOR_CONSENTS_KEY = "IABTCF_VendorConsents";
    private static final String PURPOSE_CONSENTS_KEY = "IABTCF_PurposeConsents";
    private static final String PURPOSE_LEGITIMATE_INTERESTS_KEY = "IABTCF_PurposeLegitimateInterests";

    /**
     * Zero-based character position tested in the IABTCF_VendorConsents string; a shorter string
     * counts as no vendor consent.
     */
    private static final int ELVIZA_VENDOR_INDEX = 849;
    /**
     * Country codes compared exactly against Locale.getCountry() results, which are upper case, by
     * isGdprRegion.
     */
    public static final Set<String> GDPR_COUNTRY_CODES = new HashSet<>(29);

    /**
     * Last status computed or loaded; null until storeGdprStatus, setGdprStatus or
     * fetchStoredGdprStatus sets it, and returned unchanged by both getGdprStatus and
     * getStoredGdprStatus.
     */
    private static Integer gdprStatus;
    /**
     * Sentinel meaning "not yet read"; once a string is found in preferences this becomes that
     * string, so later changes to the stored value are not seen until the process restarts.
     */
    private static String consentString = "cannot_be_this";
    /**
     * Null means not yet computed; once a key is found in preferences its answer is returned and
     * preferences are never read again.
     */
    private static Boolean subjectToGdpr;

    /**
     * Kept in a static field because SharedPreferences holds registered listeners only weakly; the
     * field keeps the listener alive and lets registerTcfListeners unregister it later.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Non-null while a delayed recheck is pending; scheduleDelayedCheck uses it to fold bursts of
     * preference changes into one check.
     */
    private static CountDownTimer gdprCheckTimer;

    static {
        GDPR_COUNTRY_CODES.add("GB");
        GDPR_COUNTRY_CODES.add("DE");
        GDPR_COUNTRY_CODES.add("EL");
        GDPR_COUNTRY_CODES.add("PL");
        GDPR_COUNTRY_CODES.add("FR");
        GDPR_COUNTRY_CODES.add("IT");
        GDPR_COUNTRY_CODES.add("ES");
        GDPR_COUNTRY_CODES.add("RO");
        GDPR_COUNTRY_CODES.add("SE");
        GDPR_COUNTRY_CODES.add("BG");
        GDPR_COUNTRY_CODES.add("NL");
        GDPR_COUNTRY_CODES.add("GR");
        GDPR_COUNTRY_CODES.add("HR");
        GDPR_COUNTRY_CODES.add("IE");
        GDPR_COUNTRY_CODES.add("CZ");
        GDPR_COUNTRY_CODES.add("AT");
        GDPR_COUNTRY_CODES.add("HU");
        GDPR_COUNTRY_CODES.add("FI");
        GDPR_COUNTRY_CODES.add("DK");
        GDPR_COUNTRY_CODES.add("BE");
        GDPR_COUNTRY_CODES.add("PT");
        GDPR_COUNTRY_CODES.add("MT");
        GDPR_COUNTRY_CODES.add("CY");
        GDPR_COUNTRY_CODES.add("LT");
        GDPR_COUNTRY_CODES.add("SK");
        GDPR_COUNTRY_CODES.add("SI");
        GDPR_COUNTRY_CODES.add("EE");
        GDPR_COUNTRY_CODES.add("LV");
        GDPR_COUNTRY_CODES.add("LU");
    }

    private GDPRUtil() {

    }

    /**
     * Only logs the changed value; the recheck is scheduled separately by the listener in
     * registerTcfListeners.
     */
    public static void onTcfPreferenceChanged(SharedPreferences sharedPreferences, String key){
        logTcfPreferenceChange(sharedPreferences, key);
    }

    public static boolean hasPreference(Context context, String key){
        return checkPreferenceExists(context, key);
    }

    public static boolean hasLegitimateInterestConsent(Context context){
        return checkLegitimateInterests(context);
    }


    /**
     * Registers the listener before computing, so TCF changes made while the first computation
     * runs still schedule a recheck.
     */
    public static void refreshGdprStatus(final Context context, GDPRStatusListener listener) {
        registerTcfListeners(context);
        determineGdprStatus(context, listener);
    }

    public static String getConsentString(Context context) {
        // The equals check is the only way a fresh read happens; a missing string is not cached,
        // so it is looked up again on the next call.
        if (consentString != null && consentString.equals("cannot_be_this")) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            // First check for the new consent string key
            if (sp.contains(CONSENT_STRING_KEY)) {
                try {
                    return consentString = sp.getString(CONSENT_STRING_KEY, null);
                } catch (Exception e) {
                    ChocolateLogger.e(TAG, "getGDPRConsentString() failed(a), but continue: " + e);
                }
            }

            // Fallback if not found, we will check for the legacy consent string key
            if (sp.contains(LEGACY_CONSENT_STRING_KEY)) {
                try {
                    return consentString = sp.getString(LEGACY_CONSENT_STRING_KEY, null);
                } catch (Exception e) {
                    ChocolateLogger.e(TAG, "getGDPRConsentString() failed(b), but continue: " + e);
                }
            }
            // Reached when neither key held a readable string; the sentinel stays, so later calls
            // look again.
            return null;
        }
        return consentString;
    }

    /**
     * Returns "&gdpr=0" when GDPR does not apply, "&gdpr=1" when it applies with no consent
     * string, "&gdpr=1&consent=" plus the string otherwise, and "" if any step throws.
     */
    public static String getGdprUrlParams(Context ctx) {
        String gdprUrlStr = "";
        try {
            if (GDPRUtil.isGdprApplicable(ctx)) {
                if (GDPRUtil.getConsentString(ctx) != null) {
                    // The second getConsentString call returns the value cached by the first, so
                    // preferences are not read twice.
                    gdprUrlStr = "&gdpr=1&consent=" + GDPRUtil.getConsentString(ctx);
                } else {
                    gdprUrlStr = "&gdpr=1";
                }
            } else {
                gdprUrlStr = "&gdpr=0";
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "getGDPRUrlParams() failed", e);
        }
        return gdprUrlStr;
    }

    /**
     * Only the first character, the TCF purpose 1 position, is tested: "1011" gives true, "0111"
     * gives false, and a missing or empty value gives false.
     */
    private static boolean checkPurposeConsents(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String purposeConsents = sp.getString(PURPOSE_CONSENTS_KEY, null);

        if (purposeConsents != null && purposeConsents.length() > 0) {
            ChocolateLogger.w(TAG, PURPOSE_CONSENTS_KEY + ": " + purposeConsents);
            if (purposeConsents.charAt(0) == '1') {
                return true;
            }

        } else {
            ChocolateLogger.w(TAG, "Insufficient " + PURPOSE_CONSENTS_KEY + ": " + purposeConsents);
        }
        return false;
    }

    /**
     * Tests the tenth character (index 9), the position for TCF purpose 10; a string of nine
     * characters or fewer, or a missing one, gives false.
     */
    private static boolean checkLegitimateInterests(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String legitimateInterests = sp.getString(PURPOSE_LEGITIMATE_INTERESTS_KEY, null);

        if (legitimateInterests != null && legitimateInterests.length() > 9) {
            ChocolateLogger.w(TAG, PURPOSE_LEGITIMATE_INTERESTS_KEY + ": " + legitimateInterests);
            if (legitimateInterests.charAt(9) == '1') {
                return true;
            }

        } else {
            ChocolateLogger.w(TAG, "Insufficient " + PURPOSE_LEGITIMATE_INTERESTS_KEY + ": " + legitimateInterests);
        }
        return false;
    }

    /**
     * Consent needs a string longer than the vendor index and a '1' at that index; for example, a
     * 849-character string gives false whatever it holds.
     */
    private static boolean checkVendorConsents(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String vendorConsents = sp.getString(VENDOR_CONSENTS_KEY, null);

        if (vendorConsents != null && vendorConsents.length() > ELVIZA_VENDOR_INDEX &&
            vendorConsents.charAt(ELVIZA_VENDOR_INDEX) == '1') {
            ChocolateLogger.w(TAG, VENDOR_CONSENTS_KEY + " northwind vendor is allowed");
            return true;

        } else {
            ChocolateLogger.w(TAG, "Insufficient " + VENDOR_CONSENTS_KEY + ": " + vendorConsents);
        }
        return false;
    }

    /**
     * A cached answer short-circuits every later call, and setGdprConsent is the only place in
     * this class that clears it.
     */
    public static boolean isGdprApplicable(Context context) {
        if (subjectToGdpr != null)
            return subjectToGdpr.booleanValue();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // First check for the new key
        if (sp.contains(SUBJECT_TO_GDPR_KEY)) {
            try {
                // Prefixing "" turns a stored null into the text "null", which compares unequal to
                // "1", so it caches false rather than throwing.
                String value = "" + sp.getString(SUBJECT_TO_GDPR_KEY, null);
                value = value.trim();
                return subjectToGdpr = value.equals("1");
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "isGDPR() failed(a), but continue: " + e);
            }
        }

        // Fallback if not found, we will check for the legacy key
        if (sp.contains(LEGACY_GDPR_APPLICABLE_KEY)) {
            try {
                // The legacy value is a boolean, as setGdprConsent writes it; a value stored as
                // another type throws ClassCastException, is logged, and falls through to the
                // region check.
                return subjectToGdpr = sp.getBoolean(LEGACY_GDPR_APPLICABLE_KEY, false);
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "isGDPR() failed(b), but continue: " + e);
            }
        }
        // Fallback if neither key is stored, we will use the device country code to determine if GDPR applies
        return isGdprRegion(context);
    }

    /**
     * On API 24 and above only the first locale in the list is used; an empty country string or
     * any exception gives false.
     */
    private static boolean isGdprRegion(Context context) {
        try {
            String country = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList locales = context.getResources().getConfiguration().getLocales();
                Locale loc = locales.get(0);
                country = loc.getCountry();
            } else {
                country = context.getResources().getConfiguration().locale.getCountry();
            }

            return GDPR_COUNTRY_CODES.contains(country);
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "isGDPRRegion() failed", e);
        }
        return false;
    }

    private static void registerTcfListeners(final Context context){
        ChocolateLogger.i(TAG, "registerTCFListeners");

        // Dropping the previous listener keeps repeated refreshes from stacking listeners that
        // would each schedule a recheck for one change.
        if(preferenceListener != null) {
            PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }

        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                try {
                    // A null key is skipped, and only keys with the IABTCF prefix trigger logging
                    // and a delayed recheck.
                    if (key != null && key.startsWith("IABTCF")) {
                        onTcfPreferenceChanged(sharedPreferences, key);
                        scheduleGdprCheck(context, key);
                    }
                } catch (Exception e) {
                    ChocolateLogger.e(TAG, "onSharedPreferenceChanged failed", e);
                }
            }
        };

        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    public static void scheduleGdprCheck(final Context context, String key) {
        scheduleDelayedCheck(context, key);
    }

    public static boolean hasPurposeConsents(Context context) {
        return checkPurposeConsents(context);
    }

    /**
     * Synchronized so two quick changes cannot both see a null timer and start two checks; while a
     * timer is pending, further changes are only logged.
     */
    private static synchronized void scheduleDelayedCheck(final Context context, String key){
        ChocolateLogger.i(TAG,"checkGDPRDelayed. onGDPRStatus: " + gdprStatus + " key changed: " + key);

        if(gdprCheckTimer != null) {
            ChocolateLogger.i(TAG, "checkGDPRDelayed. already active.");
        }
        else {

            // Waits 2000 ms in total; the 1000 ms ticks do nothing, so only onFinish matters.
            gdprCheckTimer = new CountDownTimer(2000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    GDPRUtil.requestGdprStatus(context, new GDPRStatusListener() {
                        @Override
                        public void onGDPRStatus(int newGdprStatus) {

                            try {
                                ChocolateLogger.i(TAG, "checkGDPRDelayed. onGDPRStatus: " + newGdprStatus);

                                // Initialization starts only when nothing now restricts ads
                                // (status 0) and the SDK has not initialized or its last attempt
                                // failed; other states are left alone.
                                if (newGdprStatus == 0 &&
                                        (ChocolateInternal.getInstance().getState() == ChocolateInternal.InitState.not_initialized
                                                || ChocolateInternal.getInstance().getState() == ChocolateInternal.InitState.failed)) {
                                    ChocolateLogger.i(TAG, "checkGDPRDelayed. initPostGDPR");
                                    ChocolateInternal.getInstance().fetchApiKeyAndInit(context);
                                }

                            } catch (Exception e) {
                                ChocolateLogger.e(TAG, "checkGDPRDelayed failed", e);
                            }

                            // Clearing the timer after the status arrives lets the next IABTCF
                            // change schedule a fresh check.
                            setGdprCheckTimer(null);
                        }
                    });
                }

            };

            gdprCheckTimer.start();
        }
    }

    public static Integer getGdprStatus() {
        return gdprStatus;
    }

    private static void logTcfPreferenceChange(SharedPreferences sharedPreferences, String key){

        // These two keys are read as ints, the others as strings; a value of another type makes
        // getInt or getString throw ClassCastException, which the listener's catch logs.
        if((key.equals(GDPRUtil.GDPR_APPLIES_KEY) ||
                key.equals(GDPRUtil.PURPOSE_ONE_TREATMENT_KEY))) {

            ChocolateLogger.i(TAG,"onSharedPreferenceChanged. key: " + key +
                    " value: " + sharedPreferences.getInt(key, -1));

        }
        else if((key.equals(GDPRUtil.PURPOSE_CONSENTS_KEY) ||
                key.equals(GDPRUtil.PURPOSE_LEGITIMATE_INTERESTS_KEY) ||
                key.equals(GDPRUtil.VENDOR_CONSENTS_KEY))){
            ChocolateLogger.i(TAG,"onSharedPreferenceChanged. key: " + key +
                    " value: " + sharedPreferences.getString(key, "removed"));
        }
    }

    private static boolean checkPreferenceExists(Context context, String key){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        boolean exists = sp.contains(key);

        ChocolateLogger.i(TAG,"preference: " + key + " exists: " + exists);

        return exists;
    }

    /**
     * Returns its argument so a caller can assign and use the value in one expression.
     */
    public static Integer setGdprStatus(Integer gdprStatus) {
        GDPRUtil.gdprStatus = gdprStatus;
        return gdprStatus;
    }

    public static CountDownTimer setGdprCheckTimer(CountDownTimer gdprCheckTimer) {
        GDPRUtil.gdprCheckTimer = gdprCheckTimer;
        return gdprCheckTimer;
    }

    /**
     * Asks a remote location service for the country code and falls back to the device locale when
     * the request or JSON parse fails.
     */
    public static String fetchCountryCode(Context ctx) {
        try {
            String countryCodeResponse = new HttpMessage("https://location.northwind.example/location/").getString();
            JSONObject jsonObj = new JSONObject(countryCodeResponse);
            // optString returns "" when the response has no countryCode field, so a successful
            // reply can still yield an empty code.
            return jsonObj.optString("countryCode");
        } catch (Exception err) {
            ChocolateLogger.e(TAG, "Failed to fetch country code.  Use device locale.  Error: " + err.getMessage());
            try {
                String country = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    LocaleList locales = ctx.getResources().getConfiguration().getLocales();
                    Locale loc = locales.get(0);
                    country = loc.getCountry();
                } else {
                    country = ctx.getResources().getConfiguration().locale.getCountry();
                }
                return country;
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "Failed to fetch country code from resources.  Error: " + err.getMessage());
            }
        }
        // Reached only when both the remote lookup and the locale read failed.
        return "";
    }

    public static void requestGdprStatus(final Context context, final GDPRStatusListener listener) {
        determineGdprStatus(context, listener);
    }

    // GDPR status values
    // 0: no restriction (not a GDPR country, GDPR does not apply, or all consents present)
    // 1: IABTCF_gdprApplies is not set
    // 2: IABTCF_PurposeOneTreatment is 1
    // 3: vendor consent not present
    // 4: purpose consents not present
    // 5: legitimate interests consent not present

    public static int getIntPreference(Context context, String key, int defaultVal){
        // getInt throws ClassCastException if the key holds a non-int value; only a missing key
        // yields defaultVal.
        return readIntPreference(context, key, defaultVal);
    }

    /**
     * Computes a status in an AsyncTask; for example, in a GDPR country with IABTCF_gdprApplies=1
     * and IABTCF_PurposeOneTreatment absent, the default 1 gives status 2 before any consent
     * string is read.
     */
    private static void determineGdprStatus(final Context context, final GDPRStatusListener listener) {

        //ensure ad identifier is populated
        LVDOAdUtil.fetchAdIdentifier(context);

        new AsyncTask<Void, Integer>() {

            @Override
            public Integer doInBackground(Void... params) {
                int gdprStatus = 0;

                // Outside GDPR countries the result is 0 with no consent keys read, a different
                // test from the locale-based isGdprApplicable.
                boolean isGdpr = GDPRCountryHelper.isGdprCountry(context);

                if(!isGdpr)
                {
                    return gdprStatus;
                }

                boolean hasPreference = hasPreference(context, GDPR_APPLIES_KEY);

                if (hasPreference) {
                    // The default 0 is not reached here because the key was just found to exist.
                    int gdprApplies = getIntPreference(context, GDPR_APPLIES_KEY, 0);
                    ChocolateLogger.i(TAG, "checkGDPR. IABTCF_gdprApplies: " + gdprApplies);

                    if (gdprApplies == 0) {
                        gdprStatus = 0;
                    } else { //gdpr applies
                        // Defaults to 1, so a missing IABTCF_PurposeOneTreatment counts as
                        // restricted (status 2).
                        int pOneTreatment = getIntPreference(context, PURPOSE_ONE_TREATMENT_KEY, 1);
                        ChocolateLogger.i(TAG, "checkGDPR. IABTCF_PurposeOneTreatment: " + pOneTreatment);

                        if (pOneTreatment==1) {
                    gdprStatus = 2;
                } else {

                            // Checks run in a fixed order, vendor then purpose then legitimate
                            // interest, and the first that fails sets the status, so 3 hides 4 and
                            // 5.
                            if(hasVendorConsent(context)) {
                                if(hasPurposeConsents(context)){
                                    if (hasLegitimateInterestConsent(context)) {
                                        gdprStatus = 0;
                                    } else {
                                        gdprStatus = 5;
                                    }
                                }
                                else {
                                    gdprStatus = 4;
                                }
                            }
                            else {
                                gdprStatus = 3;
                            }
                        }
                    }
                } else {
                    gdprStatus = 1;
                }

                return gdprStatus;
            }

            @Override
            public void onPostExecute(Integer newGdprStatus) {
                // Hands the result to onGdprStatusUpdated, which caches and persists it and then
                // notifies the listener.
                onGdprStatusUpdated(context, newGdprStatus, listener);
            }
        }.execute();
    }

    private static void logStatusUpdate(Context context, int newGdprStatus, GDPRStatusListener listener) {
        ChocolateLogger.i(TAG, "gdpr status updated: " + newGdprStatus);

        storeGdprStatus(context, newGdprStatus, listener);
    }

    public static boolean hasVendorConsent(Context context) {
        return checkVendorConsents(context);
    }

    public static void onGdprStatusUpdated(Context context, int newGdprStatus, GDPRStatusListener listener) {
        logStatusUpdate(context, newGdprStatus, listener);
    }

    public interface GDPRStatusListener {
        void onGDPRStatus(int status);
    }

    /**
     * Reports the status saved by an earlier computation instead of recomputing it; unlike
     * storeGdprStatus it writes no preference and sends no tracking event.
     */
    public static void fetchStoredGdprStatus(final Context context, final GDPRStatusListener listener) {

        //ensure ad identifier is populated
        LVDOAdUtil.fetchAdIdentifier(context);

        new AsyncTask<Void, Integer>() {

            @Override
            public Integer doInBackground(Void... params) {
                int gdprStatus = 0;

                if(!GDPRCountryHelper.isGdprCountry(context)){
                    return gdprStatus;
                }

                // Defaults to 0 when no status has been saved yet, so a GDPR country with no
                // earlier computation reads as unrestricted.
                gdprStatus = getIntPreference(context, GDPR_STATUS_KEY, 0);

                return gdprStatus;
            }

            @Override
            public void onPostExecute(Integer newGdprStatus) {
                setGdprStatus(newGdprStatus);
                // The listener gets the value just stored in the static field, so getGdprStatus
                // agrees with it afterwards.
                listener.onGDPRStatus(getGdprStatus());
            }
        }.execute();
    }

    /**
     * Writes only the legacy keys, which isGdprApplicable and getConsentString read only when the
     * newer IAB keys are absent.
     */
    public static void setGdprConsent(Context ctx, boolean applicable, String iabConsentString) {
        try {
            // Writes only the legacy keys, and drops the cached values so that isGdprApplicable
            // and getConsentString read them again.
            subjectToGdpr = null;
            consentString = "cannot_be_this";
            PreferenceManager.getDefaultSharedPreferences(ctx)
                    .edit()
                    .putBoolean(GDPRUtil.LEGACY_GDPR_APPLICABLE_KEY, applicable)
                    .apply();

            // The consent string is written only when GDPR applies; with false, a string saved
            // earlier stays in preferences.
            if (applicable) {
                PreferenceManager.getDefaultSharedPreferences(ctx)
                        .edit()
                        .putString(GDPRUtil.LEGACY_CONSENT_STRING_KEY, iabConsentString)
                        .apply();
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "setGDPR failed.  context: " + ctx + " iabConstentString: " + iabConsentString, e);
        }
    }

    private static int readIntPreference(Context context, String key, int defaultValue){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    /**
     * Updates the static field before the listener runs, so a listener calling getGdprStatus sees
     * the new value; the preference write is asynchronous through apply().
     */
    private static void storeGdprStatus(Context context, int newGdprStatus, GDPRStatusListener listener) {
        gdprStatus = newGdprStatus;

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(GDPR_STATUS_KEY, gdprStatus).apply();

        listener.onGDPRStatus(gdprStatus);

        // Tracking fires only for restricted statuses 1 to 5; status 0 is not reported.
        if(newGdprStatus != 0) {
            TrackingHelper.trackGdpr(context, newGdprStatus);
        }
    }

    public static Integer getStoredGdprStatus() {
        return gdprStatus;
    }
}
