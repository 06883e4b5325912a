/*
 * Callbacks a Mediator makes through an interstitial's life: loaded or failed, then shown, clicked
 * and dismissed. Each passes the Mediator and the network's own ad object.
 */
package com.elviza.android.ads;

/**
 * How a mediator reports its interstitial (and app-open) events to the engine.
 */
public interface MediationInterstitialListener {
    void onInterstitialLoaded(Mediator mediator, Object ad);

    void onInterstitialFailed(Mediator mediator, Object ad, int errorCode, String errorMessage);

    void onInterstitialShown(Mediator mediator, Object ad);

    void onInterstitialClicked(Mediator mediator, Object ad);

    void onInterstitialDismissed(Mediator mediator, Object ad);
}
