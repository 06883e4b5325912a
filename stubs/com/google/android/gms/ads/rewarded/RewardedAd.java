// Stand-in for Google Mobile Ads' RewardedAd: a loaded rewarded ad that shows as a plain dialog and rewards on close.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.PlainAd;

public class RewardedAd extends PlainAd {

    private RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        load(adUnitId, () -> callback.onAdLoaded(new RewardedAd(adUnitId)), callback::onAdFailedToLoad);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // The reward handed over carries no amount or type, unlike the real SDK's.
        show(activity, () -> listener.onUserEarnedReward(new RewardItem() {
        }));
    }
}
