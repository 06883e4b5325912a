/*
 * Rewarded video callbacks to the app, keyed by placement. Both failure callbacks carry an error
 * code, and completion and dismissal arrive as separate calls.
 */
package com.elviza.android.ads;

public interface RewardedAdListener {
    void onRewardedVideoLoaded(String placement);

    void onRewardedVideoFailed(String placement, int errorCode);

    void onRewardedVideoShown(String placement);

    void onRewardedVideoShownError(String placement, int errorCode);

    void onRewardedVideoCompleted(String placement);

    void onRewardedVideoDismissed(String placement);
}
