// Stand-in for Audience Network's NativeAd: loaded by placement id, drawn by NativeAdView.
package com.facebook.ads;

import android.content.Context;

public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }
}
