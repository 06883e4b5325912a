package com.valtator.render;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class FANAdRenderer$render$nativeController$1 extends Lambda<Boolean> implements Function2<FANAdController.ViewBinder, Ad, Boolean> {
    private final NativeAd nativeAd;
    private final ViewGroup viewGroup;

    FANAdRenderer$render$nativeController$1(NativeAd ad, ViewGroup group) {
        super(2);
        this.nativeAd = ad;
        this.viewGroup = group;
    }

    public final Boolean invoke(FANAdController.ViewBinder receiver, Ad ad) {
        boolean z;
        Intrinsics.checkNotNullParameter(receiver, "$receiver");
        // Either condition is enough to render, so a loaded native ad renders even when a
        // different ad object is passed.
        if (Intrinsics.areEqual(this.nativeAd, ad) || this.nativeAd.isAdLoaded()) {
            FANAdRenderer.Delegate delegate = FANAdRenderer.sDelegate;
            View renderedView = null;
            if (delegate != null) {
                renderedView = delegate.customViewForRendering(this.viewGroup, this.nativeAd);
            }
            // When the static delegate is absent or returns null, the stock native template is
            // used.
            if (renderedView == null) {
                renderedView = NativeAdView.render(this.viewGroup.getContext(), this.nativeAd);
            }
            receiver.view = renderedView;
            // Both -1 values mean MATCH_PARENT, so the native view fills the container.
            this.viewGroup.addView(renderedView, new ViewGroup.LayoutParams(-1, -1));
            z = true;
        } else {
            z = false;
        }
        return Boolean.valueOf(z);
    }
}
