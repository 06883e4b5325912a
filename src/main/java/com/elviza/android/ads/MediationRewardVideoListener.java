/*
 * Rewarded video callbacks from a Mediator to the engine, each with the network's ad object. A
 * show failure carries only a code, while a load failure also carries a message.
 */
package com.elviza.android.ads;

/**
 * How a mediator reports its rewarded video events to the engine.
 */
public interface MediationRewardVideoListener {
    void onRewardedVideoLoaded(Mediator mediator, Object ad);

    void onRewardedVideoFailed(Mediator mediator, Object ad, int errorCode, String errorMessage);

    void onRewardedVideoShown(Mediator mediator, Object ad);

    void onRewardedVideoShownError(Mediator mediator, Object ad, int errorCode);

    void onRewardedVideoCompleted(Mediator mediator, Object ad);

    void onRewardedVideoDismissed(Mediator mediator, Object ad);
}
