/*
 * Public interstitial facade whose methods all pass straight to a wrapped LVDOInterstitialAd. The
 * constructor adapts the app's InterstitialAdListener so that each callback receives only the ad
 * key and, on failure, the error code, without the internal ad object.
 */
package com.elviza.android.ads;

import android.content.Context;

public class InterstitialAd {

    /**
     * Created in the constructor, so it is set before any forwarding method can run.
     */
    private LVDOInterstitialAd interstitialAd;

    public void onPause() {
        interstitialAd.onPause();
    }

    public void onResume() {
        interstitialAd.onResume();
    }

    public void destroyView() {
        interstitialAd.destroyView();
    }

    public void loadAd(AdRequest request) {
        interstitialAd.loadAd(request);
    }

    public void loadAd(AdRequest request, String adKey) {
        interstitialAd.loadAd(request, adKey);
    }

    public boolean isReady() {
        return interstitialAd.isReady();
    }

    public String getWinningPartnerName() {
        return interstitialAd.getWinningPartnerName();
    }


    /**
     * The listener may be null, in which case all events are dropped.
     */
    public InterstitialAd(Context context, final InterstitialAdListener listener) {
        interstitialAd = new LVDOInterstitialAd(context, new LVDOInterstitialAdListener() {

            @Override
            public void onInterstitialLoaded(LVDOInterstitialAd interstitialAd, String adKey) {
                if(listener!=null)
                    listener.onInterstitialLoaded(adKey);
            }

            @Override
            public void onInterstitialFailed(LVDOInterstitialAd interstitialAd, String adKey, int error) {
                if(listener!=null)
                    listener.onInterstitialFailed(adKey, error);
            }

            @Override
            public void onInterstitialShown(LVDOInterstitialAd interstitialAd, String adKey) {
                if(listener!=null)
                    listener.onInterstitialShown(adKey);
            }

            @Override
            public void onInterstitialClicked(LVDOInterstitialAd interstitialAd, String adKey) {
                if(listener!=null)
                    listener.onInterstitialClicked(adKey);
            }

            @Override
            public void onInterstitialDismissed(LVDOInterstitialAd interstitialAd, String adKey) {
                if(listener!=null)
                    listener.onInterstitialDismissed(adKey);
            }
        });
    }

    /**
     * No readiness check happens here; showing without a ready ad is left to LVDOInterstitialAd.
     */
    public void show() {
        interstitialAd.show();
    }
}
