package com.elviza.android.ads;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Process-wide settings shared by ElviZaAds and the SDK; the defaults are used until the public
 * setters run.
 */
class ElvizaInternal {

    public static boolean onlyNonPersonalizedAds = false;

    public static boolean orientationCacheEnabled = true;

    public static ElviZaAds.GoogleFamilyPolicyMode googleFamilyPolicyMode = ElviZaAds.GoogleFamilyPolicyMode.none;

    public static boolean appOpenAdsEnabled = false;
    public static String appOpenAdUnitId;
    public static AppOpenAdListener appOpenListener;
    public static boolean appOpenAutoShow;

    /**
     * Weak so the SDK does not keep a finished activity alive.
     */
    public static WeakReference<Activity> activityRef;

    public static boolean adaptiveBannerWhenAvailable;


    private ElvizaInternal() {
    }

}
