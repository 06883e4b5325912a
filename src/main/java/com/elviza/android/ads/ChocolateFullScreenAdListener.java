/*
 * Turns ChocolateFullScreenAd events into BaseAdListener mediation callbacks, choosing the
 * rewarded-video or interstitial variant according to the constructor used. The rewarded-listener
 * constructor sets rewarded to true. The interstitial constructor and the no-argument constructor
 * leave it false, so their events take the interstitial paths.
 */
package com.elviza.android.ads;

class ChocolateFullScreenAdListener extends BaseAdListener {

    private boolean rewarded;

    public ChocolateFullScreenAdListener(Mediator mediator, Partner partner, MediationRewardVideoListener rewardVideoListener) {
        super(mediator, partner, rewardVideoListener);
        rewarded = true;
    }

    public ChocolateFullScreenAdListener(Mediator mediator, Partner partner, MediationInterstitialListener interstitialListener) {
        super(mediator, partner, interstitialListener);
        rewarded = false;
    }

    /**
     * The cast selects the interstitial overload of the super constructor, so this listener
     * behaves as a non-rewarded one with no mediator.
     */
    public ChocolateFullScreenAdListener() {
        super(null, null, (MediationInterstitialListener) null);
    }

    public void onInterstitialLoaded(ChocolateFullScreenAd interstitial) {
        if (rewarded) {
            onRewardedVideoLoaded(mMediator, interstitial);
        } else {
            onInterstitialLoaded(mMediator, interstitial);
        }
    }

    public void onInterstitialShown(ChocolateFullScreenAd interstitial) {
        if (rewarded) {
            onRewardedVideoShown(mMediator, interstitial);
        } else {
            onInterstitialShown(mMediator, interstitial);
        }
    }

    public void onInterstitialClicked(ChocolateFullScreenAd interstitial) {
        // Rewarded ads have no click callback.
        if (!rewarded) {
            onInterstitialClicked(mMediator, interstitial);
        }
    }

    /**
     * A rewarded close reports completion first and then dismissal, so every close counts as a
     * finished video.
     */
    public void onInterstitialDismissed(ChocolateFullScreenAd interstitial) {
        if (rewarded) {
            onRewardedVideoCompleted(mMediator, interstitial);
            onRewardedVideoDismissed(mMediator, interstitial);
        } else {
            onInterstitialDismissed(mMediator, interstitial);
        }
    }

    /**
     * The rewarded path drops errorCode; the interstitial path passes it on with a null final
     * argument.
     */
    public void onInterstitialFailed(ChocolateFullScreenAd interstitial, int errorCode) {
        if (rewarded) {
            onRewardedVideoShownError(mMediator, interstitial);
        } else {
            onInterstitialFailed(mMediator, interstitial, errorCode, null);
        }
    }
}
