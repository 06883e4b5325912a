/*
 * Internal interstitial callbacks for load, show, failure with an error code, click and dismissal,
 * each naming the LVDOInterstitialAd and its placement id.
 */
package com.elviza.android.ads;

interface LVDOInterstitialAdListener {
    void onInterstitialLoaded(LVDOInterstitialAd interstitialAd, String placementId);

    void onInterstitialShown(LVDOInterstitialAd interstitialAd, String placementId);

    void onInterstitialFailed(LVDOInterstitialAd interstitialAd, String placementId, int errorCode);

    void onInterstitialClicked(LVDOInterstitialAd interstitialAd, String placementId);

    void onInterstitialDismissed(LVDOInterstitialAd interstitialAd, String placementId);
}
