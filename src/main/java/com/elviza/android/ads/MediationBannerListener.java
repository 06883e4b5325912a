/*
 * Callbacks a Mediator's banner code makes back to the engine. Each passes the Mediator, so the
 * engine knows which network reported, and a load reports either a View or another ad object.
 */
package com.elviza.android.ads;

import android.view.View;

/**
 * How a mediator reports its banner events to the engine.
 */
public interface MediationBannerListener {
    void onBannerAdLoaded(Mediator mediator, Object ad);

    void onBannerAdLoaded(Mediator mediator, View adView);

    void onBannerAdClicked(Mediator mediator, View adView);

    void onBannerAdClosed(Mediator mediator, View adView);

    void onBannerAdFailed(Mediator mediator, View adView, int errorCode, String errorMessage);
}
