/*
 * Native ad callbacks for the app, each naming the placement; only a successful load hands over a
 * View.
 */
package com.elviza.android.ads;

import android.view.View;

public interface NativeAdListener {
    void onNativeAdLoaded(View adView, String placement);

    void onNativeAdFailed(String placement, int errorCode);

    void onNativeAdClicked(String placement);
}
