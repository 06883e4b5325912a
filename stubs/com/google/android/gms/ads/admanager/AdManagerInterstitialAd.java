// Stand-in for Google Mobile Ads' AdManagerInterstitialAd: the plain interstitial, loaded with an Ad Manager request.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public class AdManagerInterstitialAd extends InterstitialAd {

    private AdManagerInterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdManagerAdRequest adRequest, AdManagerInterstitialAdLoadCallback callback) {
        // The context and request are ignored; only an empty ad unit id makes the load fail.
        load(adUnitId, () -> callback.onAdLoaded(new AdManagerInterstitialAd(adUnitId)), callback::onAdFailedToLoad);
    }
}
