/*
 * Static facade for app code. Its methods forward to Chocolate, Cache, GDPRUtil and
 * ChocolateLogger, or they read and write the static settings in ElvizaInternal, which other SDK
 * code reads later. The class itself holds only automatedTestMode. Setters take effect only for ad
 * code that reads these fields after the call. The private constructor prevents instances.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Public static entry point; most calls pass through to Chocolate or set fields in
 * ElvizaInternal.
 */
public final class ElviZaAds {

    public enum AutomatedTestMode {
        BYPASS_ALL_ADS,
        LIMITED_MEDIATION
    }

    public enum GoogleFamilyPolicyMode {
         app,
         mixed,
         none
    }

    /**
     * Public and mutable, and null until setAutomatedTestMode is called.
     */
    public static AutomatedTestMode automatedTestMode;

    public static void showAdaptiveBannerAdsWhenAvailable(boolean enabled) {
        ElvizaInternal.adaptiveBannerWhenAvailable = enabled;
    }

    @SuppressWarnings("unused")
    public static boolean isShowAdaptiveBannerAdsWhenAvailable() {
        return ElvizaInternal.adaptiveBannerWhenAvailable;
    }

    @SuppressWarnings("unused")
    public static void setGoogleFamilyPolicyMode(GoogleFamilyPolicyMode mode, boolean nonPersonalizedOnlyAds) {
        // A null mode returns early, so the non-personalized flag is left unchanged as well.
        if(mode == null) return;
        ElvizaInternal.googleFamilyPolicyMode = mode;
        ElvizaInternal.onlyNonPersonalizedAds = nonPersonalizedOnlyAds;
    }


    @SuppressWarnings("unused")
    public static float getTotalInAppPurchases(Context context) {
        return Chocolate.getTotalInAppPurchases(context);
    }

    @SuppressWarnings("unused")
    public static void setTotalInAppPurchases(Context context, float amount) {
        Chocolate.setTotalInAppPurchases(context, amount);
    }


    public static void setAutomatedTestMode(AutomatedTestMode mode) {
        automatedTestMode = mode;
    }

    public static void clearAdCache() {
        Cache.clearAll();
    }


    private ElviZaAds() {
    }


    @SuppressWarnings("unused")
    public static void enableOrientationCache(boolean enabled) {
        ElvizaInternal.orientationCacheEnabled = enabled;
    }

    @SuppressWarnings("unused")
    public static boolean isOrientationCacheEnabled() {
        return ElvizaInternal.orientationCacheEnabled;
    }

    /**
     * Returns a boxed Integer taken from GDPRUtil's stored value.
     */
    public static Integer getGDPRStatus() {
        return GDPRUtil.getStoredGdprStatus();
    }

    @SuppressWarnings("unused")
    public static boolean isOnlyNonPersonalizedAds() {
        return ElvizaInternal.onlyNonPersonalizedAds;
    }

    @SuppressWarnings("unused")
    public static GoogleFamilyPolicyMode getGoogleFamilyPolicyMode() {
        return ElvizaInternal.googleFamilyPolicyMode;
    }

    @SuppressWarnings("unused")
    public static void setUserId(Context context, String userId) {
        Chocolate.setUserId(context, userId);
    }

    @SuppressWarnings("unused")
    public static void init(Context context, String apiKey) {
        // With no request given, a default AdRequest is built from the same context.
        Chocolate.initializeWithCallback(context, apiKey, new AdRequest(context));
    }

    @SuppressWarnings("unused")
    public static void init(Context context, String apiKey, AdRequest adRequest) {
        // A null request falls back to the same default as the two-argument init, so both
        // overloads behave the same.
        if(adRequest == null) {
            adRequest = new AdRequest(context);
        }
        Chocolate.initializeWithCallback(context, apiKey, adRequest);
    }

    @SuppressWarnings("unused")
    public static void requestAppOpenAds(String adMobAppOpenUnitId, boolean autoShow, AppOpenAdListener listener) {
        // This only records the settings; no app open ad is requested or loaded here.
        ElvizaInternal.appOpenAdsEnabled = true;
        ElvizaInternal.appOpenAdUnitId = adMobAppOpenUnitId;
        ElvizaInternal.appOpenListener = listener;
        ElvizaInternal.appOpenAutoShow = autoShow;
    }

    @SuppressWarnings("unused")
    public static boolean isAppOpenAdsEnabled() {
        return ElvizaInternal.appOpenAdsEnabled;
    }

    @SuppressWarnings("unused")
    public static void setCustomSegmentProperty(Context context, String segmentName, String value) {
        Chocolate.setCustomSegmentProperty(context, segmentName, value);
    }

    @SuppressWarnings("unused")
    public static void deleteCustomSegmentProperty(Context c, String segmentName) {
        Chocolate.deleteCustomSegmentProperty(c, segmentName);
    }

    @SuppressWarnings("unused")
    public static void deleteAllCustomSegmentProperties(Context context) {
        Chocolate.deleteAllCustomSegmentProperties(context);
    }

    @SuppressWarnings("unused")
    public static String getCustomSegmentProperty(Context context, String segmentName) {
        return Chocolate.getCustomSegmentProperty(context, segmentName);
    }

    @SuppressWarnings("unused")
    public static JSONObject getAllCustomSegmentProperties(Context context) {
        return Chocolate.getAllCustomSegmentProperties(context);
    }

    @SuppressWarnings("unused")
    public static void enableLogging(boolean enable) {
        ChocolateLogger.enable(enable);
    }

    @SuppressWarnings("unused")
    public static void enableTestAds(boolean enable) {
        // Test mode also makes CountryFilter allow every partner in every country.
        Chocolate.enableChocolateTestAds(enable);
    }

    @SuppressWarnings("unused")
    public static boolean isTestModeEnabled() {
       return Chocolate.isTestModeEnabled();
    }

    @SuppressWarnings("unused")
    public static Activity getActivity() {
        // The local copy avoids reading the shared static field twice. The method returns null
        // both when no activity was recorded and when the weak reference has been cleared.
        WeakReference<Activity> activityRef = ElvizaInternal.activityRef;
        if (activityRef != null) {
            return activityRef.get();
        } else {
            return null;
        }
    }

    @SuppressWarnings("unused")
    public static AppOpenAdListener getAppOpenListener() {
        return ElvizaInternal.appOpenListener;
    }

    @SuppressWarnings("unused")
    public static boolean isInitialized() {
        return Chocolate.isInitialized();
    }

}
