/*
 * Preroll callbacks from a Mediator to the engine, running from load or failure through shown,
 * clicked and completed. A show failure carries only an error code, and a load reports either a
 * View or another object.
 */
package com.elviza.android.ads;

import android.view.View;

/**
 * How a mediator reports its preroll video events to the engine.
 */
public interface MediationPrerollVideoListener {
    void onPrerollAdLoaded(Mediator mediator, View adView);

    void onPrerollAdLoaded(Mediator mediator, Object ad);

    void onPrerollAdFailed(Mediator mediator, View adView, int errorCode, String errorMessage);

    void onPrerollAdShown(Mediator mediator, View adView);

    void onPrerollAdShownError(Mediator mediator, View adView, int errorCode);

    void onPrerollAdClicked(Mediator mediator, View adView);

    void onPrerollAdCompleted(Mediator mediator, View adView);
}
