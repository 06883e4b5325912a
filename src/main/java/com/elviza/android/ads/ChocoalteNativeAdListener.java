/*
 * Adapts the banner callbacks of BaseAdListener to its native-ad callbacks, so an ad that reports
 * through the banner interface surfaces load, failure, click and close as native events.
 */
package com.elviza.android.ads;

import android.view.View;

class ChocoalteNativeAdListener extends BaseAdListener {

    public ChocoalteNativeAdListener(Mediator mediator, Partner partner, MediationBannerListener l) {
        super(mediator, partner, l);
    }

    public ChocoalteNativeAdListener() {
        // The cast fixes which super constructor the null listener binds to.
        super(null, null, (MediationBannerListener) null);
    }

    @Override
    public void onBannerAdLoaded(View view) {
        onNativeLoaded(view);
    }

    @Override
    public void onBannerAdFailed(View ad, int error) {
        onNativeAdFailed(ad, error, null);
    }

    @Override
    public void onBannerAdClicked(View view) {
        onNativeAdClicked(view);
    }

    @Override
    public void onBannerAdClosed(View view) {
        onNativeAdClosed(view);
    }
}
