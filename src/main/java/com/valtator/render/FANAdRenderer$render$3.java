package com.valtator.render;

import com.facebook.ads.Ad;
import com.facebook.ads.RewardedVideoAd;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class FANAdRenderer$render$3 extends Lambda<Boolean> implements Function2<FANAdController.ViewBinder, Ad, Boolean> {
    private final RewardedVideoAd rewardedVideoAd;

    FANAdRenderer$render$3(RewardedVideoAd ad) {
        super(2);
        this.rewardedVideoAd = ad;
    }

    public final Boolean invoke(FANAdController.ViewBinder receiver, Ad ad) {
        Intrinsics.checkNotNullParameter(receiver, "$receiver");
        // Returns false unless the ad is this rewarded video and it has loaded; otherwise returns
        // the result of show.
        return !Intrinsics.areEqual(this.rewardedVideoAd, ad) || !this.rewardedVideoAd.isAdLoaded() ? false : this.rewardedVideoAd.show();
    }
}
