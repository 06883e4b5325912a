// Stand-in for Google Mobile Ads' AdLoader: loads one native ad for an ad unit.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private String adUnitId;
    private NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
    private AdListener adListener;

    public void loadAd(AdRequest adRequest) {
        // Unlike the SDK, nothing is fetched: PlainAd.load answers on the main looper and fails
        // only for an empty ad unit id.
        PlainAd.load(adUnitId, () -> nativeAdLoadedListener.onNativeAdLoaded(new NativeAd(adUnitId, adListener)),
                error -> adListener.onAdFailedToLoad(error));
    }

    public static class Builder {
        private final AdLoader adLoader = new AdLoader();

        public Builder(Context context, String adUnitId) {
            adLoader.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            adLoader.nativeAdLoadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adLoader.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return adLoader;
        }
    }
}
