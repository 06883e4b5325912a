// Stand-in for AppLovin's interstitial: a plain full-screen dialog with the network's name, the zone
// and a close button; it reports the ad displayed and its video begun, and on close the video
// watched through (and, for a rewarded ad, the reward) before the ad hidden.
package com.applovin.adview;

import android.app.AlertDialog;
import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.HashMap;
import java.util.Map;

public class AppLovinInterstitialAdDialog {

    private final Context context;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;
    private AppLovinAdVideoPlaybackListener playbackListener;

    AppLovinInterstitialAdDialog(Context context) {
        this.context = context;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener displayListener) {
        this.displayListener = displayListener;
    }

    public void setAdClickListener(AppLovinAdClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    public void showAndRender(AppLovinAd ad) {
        show(ad, null);
    }

    // rewardListener is null for an interstitial
    void show(AppLovinAd ad, AppLovinAdRewardListener rewardListener) {
        AlertDialog dialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
                .setMessage(ad.toString())
                .setPositiveButton("Close", null)
                .setOnDismissListener(d -> {
                    // Playback always ends at 100 percent, fully watched, however soon the dialog
                    // is closed; the real SDK reports how much was actually viewed.
                    playbackListener.videoPlaybackEnded(ad, 100, true);
                    if (rewardListener != null) {
                        Map<String, String> reward = new HashMap<>();
                        reward.put("currency", "reward");
                        reward.put("amount", "1");
                        // The reward map is fixed here; the real one is the server's validation
                        // response.
                        rewardListener.userRewardVerified(ad, reward);
                    }
                    displayListener.adHidden(ad);
                })
                .show();
        dialog.findViewById(android.R.id.message).setOnClickListener(v -> clickListener.adClicked(ad));
        displayListener.adDisplayed(ad);
        playbackListener.videoPlaybackBegan(ad);
    }
}
