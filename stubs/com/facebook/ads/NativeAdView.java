// Stand-in for Audience Network's NativeAdView: draws a native ad as a plain view.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public final class NativeAdView {
    /**
     * Gives a plain label rather than the network's native template layout.
     */
    public static View render(Context context, NativeAd nativeAd) {
        return PlainAd.view(new TextView(context), nativeAd, nativeAd.listener);
    }
}
