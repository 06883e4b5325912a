// Stand-in for Google Mobile Ads' InterstitialAd: a loaded interstitial that shows as a plain dialog.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.PlainAd;

public class InterstitialAd extends PlainAd {

    protected InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    /**
     * Context and adRequest are ignored here, while the real SDK uses the AdRequest to request the
     * ad.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        load(adUnitId, () -> callback.onAdLoaded(new InterstitialAd(adUnitId)), callback::onAdFailedToLoad);
    }

    public void show(Activity activity) {
        show(activity, null);
    }
}
