/*
 * Wraps an LVDORewardedAd and gives callers a listener that carries only the placement and error
 * code. The constructor builds the delegate with an anonymous LVDORewardedAdListener whose
 * callbacks drop their LVDORewardedAd argument before calling adListener. Every other method
 * passes straight through to the delegate, so any rule on call order or thread comes from
 * LVDORewardedAd, not from here.
 */
package com.elviza.android.ads;

import android.content.Context;

/**
 * Rewarded ad that delegates to an {@link LVDORewardedAd} and forwards its callbacks
 * to the given {@link RewardedAdListener}.
 */
public class RewardedAd {

    /**
     * Assigned once in the constructor and never replaced, so every public method works on the
     * same delegate.
     */
    private LVDORewardedAd rewardedAd;

    public RewardedAd(Context context, final RewardedAdListener adListener){
        // adListener is final so the anonymous class can capture it, and each callback checks it
        // for null, so a null listener gives an ad whose events are dropped.
        rewardedAd = new LVDORewardedAd(context, new LVDORewardedAdListener(){

            // The LVDORewardedAd argument is not passed on, so the caller's listener cannot tell
            // which wrapped ad fired if it shares one listener across several ads.
            @Override
            public void onRewardedVideoLoaded(LVDORewardedAd lvdoRewardedAd, String placement) {
                if(null != adListener) {
                    adListener.onRewardedVideoLoaded(placement);
                }
            }
            @Override
            public void onRewardedVideoFailed(LVDORewardedAd lvdoRewardedAd, String placement, int errorCode) {
                if(null != adListener) {
                    adListener.onRewardedVideoFailed(placement, errorCode);
                }
            }
            @Override
            public void onRewardedVideoShown(LVDORewardedAd lvdoRewardedAd, String placement) {
                if(null != adListener) {
                    adListener.onRewardedVideoShown(placement);
                }
            }
            @Override
            public void onRewardedVideoShownError(LVDORewardedAd lvdoRewardedAd, String placement, int errorCode) {
                if(null != adListener) {
                    adListener.onRewardedVideoShownError(placement, errorCode);
                }
            }
            @Override
            public void onRewardedVideoCompleted(LVDORewardedAd lvdoRewardedAd, String placement) {
                if(null != adListener) {
                    adListener.onRewardedVideoCompleted(placement);
                }
            }
            @Override
            public void onRewardedVideoDismissed(LVDORewardedAd lvdoRewardedAd, String placement) {
                if(null != adListener) {
                    adListener.onRewardedVideoDismissed(placement);
                }
            }
        });
    }

    public void loadAd(AdRequest adRequest, String adUnit) {
        rewardedAd.loadAd(adRequest, adUnit);
    }

    /**
     * Unlike the overload above, this passes no ad unit, leaving that choice to LVDORewardedAd.
     */
    public void loadAd(AdRequest adRequest) {
        rewardedAd.loadAd(adRequest);
    }

    /**
     * All four values go to the delegate unchanged, with no checks here.
     */
    public void showRewardAd(String rewardName, String rewardValue, String requestId , String uuid) {
        rewardedAd.showRewardAd(rewardName, rewardValue, requestId , uuid);
    }

    public boolean isReady() {
        return rewardedAd.isReady();
    }

    public void onResume() {
        rewardedAd.onResume();
    }

    public void onPause() {
        rewardedAd.onPause();
    }

    public void destroyView() {
        rewardedAd.destroyView();
    }

    public String getWinningPartnerName() {
        return rewardedAd.getWinningPartnerName();
    }

}
