package com.valtator.render;

import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdView;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class FANAdRenderer$render$bannerController$1 extends Lambda<Boolean> implements Function2<FANAdController.ViewBinder, Ad, Boolean> {
    private final AdView adView;
    private final ViewGroup viewGroup;

    FANAdRenderer$render$bannerController$1(AdView view, ViewGroup group) {
        super(2);
        this.adView = view;
        this.viewGroup = group;
    }

    public final Boolean invoke(FANAdController.ViewBinder receiver, Ad ad) {
        boolean z;
        Intrinsics.checkNotNullParameter(receiver, "$receiver");
        // A null ad or a different placement id leaves the container untouched and returns false.
        if (Intrinsics.areEqual(this.adView.getPlacementId(), ad != null ? ad.getPlacementId() : null)) {
            receiver.view = this.adView;
            // -1 is MATCH_PARENT, so the banner fills the container in both directions.
            this.viewGroup.addView(this.adView, new ViewGroup.LayoutParams(-1, -1));
            z = true;
        } else {
            z = false;
        }
        return Boolean.valueOf(z);
    }
}
