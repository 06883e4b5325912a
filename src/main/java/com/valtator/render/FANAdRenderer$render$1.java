package com.valtator.render;

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class FANAdRenderer$render$1 extends Lambda<Boolean> implements Function2<FANAdController.ViewBinder, Ad, Boolean> {
    private final InterstitialAd interstitialAd;

    FANAdRenderer$render$1(InterstitialAd ad) {
        super(2);
        this.interstitialAd = ad;
    }

    public final Boolean invoke(FANAdController.ViewBinder receiver, Ad ad) {
        Intrinsics.checkNotNullParameter(receiver, "$receiver");
        // Returns false unless the ad is this interstitial and it has loaded; otherwise returns
        // the result of show.
        return !Intrinsics.areEqual(this.interstitialAd, ad) || !this.interstitialAd.isAdLoaded() ? false : this.interstitialAd.show();
    }
}
