/*
 * Internal banner callbacks that pass the ad's View and placement; InternalBannerAd hands this
 * listener to its mediation manager on each load.
 */
package com.elviza.android.ads;

import android.view.View;

interface LVDOBannerAdListener {
    void onBannerAdLoaded(View adView, String placement);

    void onBannerAdClicked(View adView, String placement);

    void onBannerAdFailed(View adView, String placement, int errorCode);

    void onBannerAdClosed(View adView, String placement);
}
