/*
 * Native ad callbacks from a Mediator to the engine; only a load carries the network's ad object.
 */
package com.elviza.android.ads;

/**
 * How a mediator reports its native ad events to the engine.
 */
public interface MediationNativeAdListener {
    void onNativeAdLoaded(Mediator mediator, Object nativeAd);

    void onNativeAdFailed(Mediator mediator, int errorCode, String errorMessage);

    void onNativeAdClicked(Mediator mediator);
}
