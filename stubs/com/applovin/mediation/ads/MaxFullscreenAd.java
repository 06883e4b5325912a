// Stand-in for what AppLovin MAX's interstitial and rewarded ads share: a load on the main looper
// that answers with a plain ad for the ad unit (or MAX's no-fill code, 204, when there is none), and
// a plain full-screen dialog with the network's name, the ad unit and a close button.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

abstract class MaxFullscreenAd {

    private final String adUnitId;
    private final Activity activity;
    private MaxAd ad;
    MaxAdListener listener;
    // set only for a rewarded ad
    MaxRewardedAdListener rewardedListener;

    MaxFullscreenAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                listener.onAdLoadFailed(adUnitId, new MaxError(204));
                return;
            }
            ad = new MaxAd(adUnitId);
            listener.onAdLoaded(ad);
        });
    }

    public boolean isReady() {
        return ad != null;
    }

    // an ad shows once; the next show needs another load
    public void showAd() {
        MaxAd shown = ad;
        ad = null;
        AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
                .setMessage(shown.toString())
                .setPositiveButton("Close", null)
                .setOnDismissListener(d -> {
                    // Closing the dialog counts as watching to the end, so the reward comes
                    // however soon the user closes; the real ad grants it only after the video
                    // completes.
                    if (rewardedListener != null) {
                        rewardedListener.onRewardedVideoCompleted(shown);
                        rewardedListener.onUserRewarded(shown, new MaxReward());
                    }
                    listener.onAdHidden(shown);
                })
                .show();
        dialog.findViewById(android.R.id.message).setOnClickListener(v -> listener.onAdClicked(shown));
        listener.onAdDisplayed(shown);
        if (rewardedListener != null) {
            rewardedListener.onRewardedVideoStarted(shown);
        }
    }
}
