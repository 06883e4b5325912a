/*
 * Internal rewarded-video callbacks naming the LVDORewardedAd and placement id. A failure to load
 * and an error while showing are reported separately, each with an int error code, and completion
 * is separate from dismissal.
 */
package com.elviza.android.ads;

interface LVDORewardedAdListener {
    void onRewardedVideoLoaded(LVDORewardedAd rewardedAd, String placementId);

    void onRewardedVideoShown(LVDORewardedAd rewardedAd, String placementId);

    void onRewardedVideoShownError(LVDORewardedAd rewardedAd, String placementId, int errorCode);

    void onRewardedVideoFailed(LVDORewardedAd rewardedAd, String placementId, int errorCode);

    void onRewardedVideoCompleted(LVDORewardedAd rewardedAd, String placementId);

    void onRewardedVideoDismissed(LVDORewardedAd rewardedAd, String placementId);
}
