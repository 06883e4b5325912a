// Stand-in for Audience Network's NativeAdBase.
package com.facebook.ads;

import android.content.Context;

public abstract class NativeAdBase extends PlainAd<NativeAdListener> {
    public enum MediaCacheFlag {
        ALL
    }

    NativeAdBase(Context context, String placementId) {
        super(context, placementId);
    }
}
