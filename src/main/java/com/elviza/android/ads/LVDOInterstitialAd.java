package com.elviza.android.ads;

import android.content.Context;

/**
 * Interstitial ad.
 * <p>
 * Check the isReady() method to check the readiness of an ad before showing it with the show() method.
 */

public class LVDOInterstitialAd implements ChocolatePlatformAd {

    private static final String LOG_TAG = "LVDOInterstitialAd";
    /**
     * Every public call delegates to this object, created in the constructor and never replaced.
     */
    private InternalInterstitialAd internalAd;

    /**
     * Creates an instance of the interstitial ad.
     *
     * @param context         - the activity calling this method.
     * @param listener        - the LVDOInterstitialAdListener object to be notified when the ad is loaded/dismissed/shown.
     */
    public LVDOInterstitialAd(Context context, LVDOInterstitialAdListener listener) {
        // Passes this wrapper so the internal ad can report events with the public instance.
        internalAd = new InternalInterstitialAd(context, listener,this);
    }

    /**
     * Sets the Mediation Manager of the interstitial ad.
     *
     * @param interstitialMediationManager - the configuration to use for mediation.
     */
    public void setMediationManager(InterstitialMediationManager interstitialMediationManager) {
        internalAd.setMediationManager(interstitialMediationManager);
    }

    /**
     * Fetches the Mediation Manager of the interstitial ad.
     *
     * @return the configuration object used for mediation.
     */
    public InterstitialMediationManager getMediationManager() {
        return internalAd.getMediationManager();
    }


    /**
     * Starts the expiry timer of the interstitial ad.
     */
    public void release() {
        // Despite the name, this only starts the expiry timer and does not free the ad.
        internalAd.startExpiryTimer();

    }

    /**
     * Destroys the ad.
     *
     */
    @Override
    public void destroyView() {
        internalAd.destroyView();
    }

    /**
     * Fetches the name of the winning partner (also called Winner) for the active ad.
     *
     */
    @Override
    public String getWinningPartnerName() {
        return internalAd.getWinningPartnerName();
    }

    /**
     * Checks whether the interstitial ad is ready for showing.
     *
     */
    @Override
    public boolean isReady() {
        // Check this before show(); the show() contract requires a ready ad.
        return internalAd.isReady();
    }

    /**
     * Pauses ad during onPause event of the activity
     *
     * The method should be called from onPause() of the
     * context activity when ad is on the given activity.
     */
    public void onPause() {
        internalAd.pause();
    }

    /**
     * Resumes ad during onResume event of the activity.
     *
     * The method should be called from onResume() of the
     * context activity when ad is on the given activity.
     *
     */
    public void onResume() {
        internalAd.resume();
    }

    /**
     * Shows the interstitial ad to the user.
     * <p>
     * The ad must be ready in order to be shown.
     */
    public void show() {
        internalAd.show();
    }

    public long getAdTimestamp() {
        // The value returned is the internal expiry time, not a creation time.
        return internalAd.getExpiryTime();
    }

    /**
     * The host id is ignored; this simply forwards to the two-argument constructor.
     */
    @Deprecated
    public LVDOInterstitialAd(Context context, String hostId, LVDOInterstitialAdListener adListener) {
        this(context, adListener);
    }

    /**
     * Loads an ad with no placement.
     *
     * @param adRequest the request.
     */
    public void loadAd(AdRequest adRequest) {
        loadAd(adRequest, null);
    }

    /**
     * Loads an ad, from the cache when a prefetched one for the placement is ready.
     *
     * @param adRequest the request.
     * @param placement the placement.
     */
    public void loadAd(AdRequest adRequest, String placement) {
        internalAd.loadAd(adRequest, placement);
    }

}
