/*
 * Preroll callbacks to the app, each naming the placement and passing the ad View. Only a load
 * failure carries an error code; a show error has none.
 */
package com.elviza.android.ads;

import android.view.View;

public interface PrerollAdListener {
    void onPrerollAdLoaded(View adView, String placement);

    void onPrerollAdFailed(View adView, String placement, int errorCode);

    void onPrerollAdShown(View adView, String placement);

    void onPrerollAdShownError(View adView, String placement);

    void onPrerollAdCompleted(View adView, String placement);

    void onPrerollAdClicked(View adView, String placement);
}
