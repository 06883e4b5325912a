/*
 * Static entry point for apps. It keeps the application context and passes every other call on to
 * ChocolateInternal, SegmentsABUtil, GDPRUtil, ChocolateLogger or LVDOAdUtil. initialize stores
 * the context once, and getResources depends on that having happened. The GDPR wrappers catch each
 * exception, log it and answer false or null, so callers get no exception from them.
 * initializeWithCallback returns early in bypass test mode or when the SDK is already initialized
 * or initializing; otherwise it hands off to ChocolateInternal.init.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONObject;

public class Chocolate {
    private static final String TAG = "Chocolate";
    private static Context appContext;

    /**
     * The constructor is private so the class is used only through its static methods.
     */
    private Chocolate() {
    }

    public static void initialize(Context ctx) {
        // Only the first non-null application context is kept, and later calls leave it unchanged.
        // The logger is still set up from resources on every call.
        if (appContext == null && ctx != null && ctx.getApplicationContext() != null) {
            appContext = ctx.getApplicationContext();
        }
        ChocolateLogger.initFromResources(ctx);
    }

    public static Context getApplicationContext() {
        return appContext;
    }

    public static Resources getResources() {
        if (appContext != null) {
            return appContext.getResources();
        }
        // Returns null until initialize has stored a context.
        return null;
    }

    public static float getTotalInAppPurchases(Context context) {
        return SegmentsABUtil.getTotalInAppPurchases(context);
    }

    public static boolean isGDPRConsentAvailable(Context context) {
        try {
            // Any stored consent string counts as consent being available; its content is not
            // examined.
            return GDPRUtil.getConsentString(context) != null;
        } catch (Exception ex) {
            ChocolateLogger.e(TAG, "isGDPRConsentAvailable failed", ex);
        }
        return false;
    }


    public static void enableChocolateTestAds(boolean enableTest) {
        ChocolateInternal.testAdsEnabled = enableTest;
    }

    public static void enableLogging(boolean enable) {
        ChocolateLogger.enable(enable);
    }

    public static String getGDPRConsentString(Context context) {
        try {
            return GDPRUtil.getConsentString(context);
        } catch (Exception ex) {
            ChocolateLogger.e(TAG, "isGDPRConsentAvailable failed", ex);
        }
        return null;
    }

    public static String getUserId(Context context) {
        return SegmentsABUtil.getUserId(context);
    }

    public static boolean isInitialized() {
        return ChocolateInternal.getInstance().isInitialized();
    }

    public static boolean isSubjectToGDPR(Context context) {
        try {
            return GDPRUtil.isGdprApplicable(context);
        } catch (Exception ex) {
            ChocolateLogger.e(TAG, "isSubjectToGDPR failed", ex);
            // Any exception is treated as not subject to GDPR.
            return false;
        }
    }

    public static boolean isTestModeEnabled() {
        return ChocolateInternal.testAdsEnabled;
    }

    public static void deleteAllCustomSegmentProperties(Context context) {
        ChocolateInternal.deleteAllCustomSegmentProperties(context);
    }

    public static void setUserId(Context context, String userId) {
        SegmentsABUtil.setUserId(context, userId);

    }

    public static String getCustomSegmentProperty(Context context, String key) {
        return ChocolateInternal.getCustomSegmentProperty(context, key);
    }

    public static JSONObject getAllCustomSegmentProperties(Context context) {
        return ChocolateInternal.getAllCustomSegmentProperties(context);
    }

    public static void setGDPRConsent(Context context, boolean consent, String consentString) {
        try {
            GDPRUtil.setGdprConsent(context, consent, consentString);
        } catch (Exception ex) {
            ChocolateLogger.e(TAG, "setGDPR() failed", ex);
        }
    }

    public static void setTotalInAppPurchases(Context context, float purchases) {
        SegmentsABUtil.setTotalInAppPurchases(context, purchases);
    }

    public static void initializeWithCallback(Context context, String apiKey, AdRequest adRequest) {
        // In BYPASS_ALL_ADS test mode no initialization happens at all.
        if (ElviZaAds.automatedTestMode == ElviZaAds.AutomatedTestMode.BYPASS_ALL_ADS) {
            ChocolateLogger.w(TAG, "automatedTestMode is BYPASS_ALL_ADS");
            return;
        }

        // A second init is skipped while one is already running or has completed.
        if (ChocolateInternal.getInstance().isInitialized() || ChocolateInternal.getInstance().isInitializing()) {
            ChocolateLogger.w(TAG, "init: already initialized or initializing");
            return;
        }

        // Both callbacks are empty, so this init path reports neither success nor error to the
        // caller.
        InitCallback initCallback = new InitCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(String message) {

            }
        };
        ChocolateInternal.getInstance().init(context, apiKey, adRequest, initCallback);
    }

    public static void setCustomSegmentProperty(Context context, String key, String value) {
        ChocolateInternal.setCustomSegmentProperty(context, key, value);
    }

    public static void deleteCustomSegmentProperty(Context context, String key) {
        ChocolateInternal.deleteCustomSegmentProperty(context, key);
    }

    @Deprecated
    public static void setLegacyTestMode(boolean enableLegacyTestMode) {
        // Stored as a separate static flag; isTestModeEnabled reports testAdsEnabled, not this
        // one.
        ChocolateInternal.legacyTestAdsEnabled = enableLegacyTestMode;
    }

    public static String getApiKey() {
        return LVDOAdUtil.getApiKey();
    }
}
