package com.elviza.android.ads;

/**
 * {@link LVDORewardedAdListener} is meant to listen to {@link LVDORewardedAd} events.
 * <p>
 * This listener may be used to get notifications whenever a rewarded ad loads, displays,
 * completes, gets dismissed or fails.
 *
 * @invisible Implementation dummy
 */
class LVDORewardedAdListenerImpl implements LVDORewardedAdListener {

    /**
     * Tag used for every log line written by this listener.
     */
    private static final String LOG_TAG = "DummyRewardedListener";

    /**
     * This method is called after successfully loading the ad.
     *
     * @param rewardedAd    The {@link LVDORewardedAd} that called this method.
     * @param placementId String value of the placement id.
     * @invisible Implementation dummy
     */
    @Override
    public void onRewardedVideoLoaded(LVDORewardedAd rewardedAd, String placementId) {
        // Each callback here only logs its own name; arguments are never read.
        ChocolateLogger.d(LOG_TAG, "onRewardedVideoLoaded");

    }

    /**
     * This method is called when the ad is shown.
     *
     * @param rewardedAd The {@link LVDORewardedAd} that called this method.
     * @param placementId    String value of the placement id.
     * @invisible Implementation dummy
     */
    @Override
    public void onRewardedVideoShown(LVDORewardedAd rewardedAd, String placementId) {
        ChocolateLogger.d(LOG_TAG, "onRewardedVideoShown");
    }

    /**
     * This method is called when the ad triggers an error while playing.
     * <p>
     * This method is also called if {@link LVDORewardedAd#showRewardAd(String, String, String, String)}
     * is called without any valid data.
     *
     * @param rewardedAd   The {@link LVDORewardedAd} that called this method.
     * @param placementId    String value of the placement id.
     * @param errorCode An int value depending upon the reason of the {@link ChocolatePlatformErrorCode}.
     * @invisible Implementation dummy
     */
    @Override
    public void onRewardedVideoShownError(LVDORewardedAd rewardedAd, String placementId, int errorCode) {
        // The error code is ignored, so the log line does not show which error occurred.
        ChocolateLogger.d(LOG_TAG, "onRewardedVideoShownError");
    }

    /**
     * This method is called if the ad fails to load.
     *
     * @param rewardedAd            The {@link LVDORewardedAd} that called this method.
     * @param placementId               String value of the placement id.
     */
    @Override
    public void onRewardedVideoFailed(LVDORewardedAd rewardedAd, String placementId, int errorCode) {
        // As with the other callbacks, the failure code is dropped rather than logged.
        ChocolateLogger.d(LOG_TAG, "onRewardedVideoFailed");

    }

    /**
     * This method is called after the ad has been watched to completion.
     *
     * @param rewardedAd   The {@link LVDORewardedAd} that called this method.
     * @param placementId    String value of the placement id.
     * @invisible Implementation dummy
     */
    @Override
    public void onRewardedVideoCompleted(LVDORewardedAd rewardedAd, String placementId) {
        // Completion only logs; no reward is granted in this class.
        ChocolateLogger.d(LOG_TAG, "onRewardedVideoCompleted");

    }

    /**
     * This method is called after successfully dismissing the ad.
     *
     * @param rewardedAd   The {@link LVDORewardedAd} that called this method.
     * @param placementId    String value of the placement id.
     * @invisible Implementation dummy
     */
    @Override
    public void onRewardedVideoDismissed(LVDORewardedAd rewardedAd, String placementId) {
        ChocolateLogger.d(LOG_TAG, "onRewardedVideoDismissed");
    }

    /**
     * Not part of the listener callbacks; calling it has no effect.
     */
    public void noOp() {
        // NoOp implementation
    }
}
