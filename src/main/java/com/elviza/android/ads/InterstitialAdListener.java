/*
 * Public interstitial callbacks keyed by placement alone, covering load, failure with an error
 * code, show, click and dismissal.
 */
package com.elviza.android.ads;

public interface InterstitialAdListener {
    void onInterstitialLoaded(String placement);

    void onInterstitialFailed(String placement, int errorCode);

    void onInterstitialShown(String placement);

    void onInterstitialClicked(String placement);

    void onInterstitialDismissed(String placement);
}
