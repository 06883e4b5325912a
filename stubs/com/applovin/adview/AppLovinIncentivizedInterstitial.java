// Stand-in for AppLovin's rewarded (incentivized) interstitial: preloads a plain ad for its zone and
// shows it in the stand-in's full-screen dialog, which grants the reward on close.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinIncentivizedInterstitial {

    private final String zoneId;
    private final AppLovinSdk sdk;
    private AppLovinAd ad;

    private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
        this.zoneId = zoneId;
        this.sdk = sdk;
    }

    /**
     * Passes a null zone straight through to the ad service; AppLovin's create(sdk) uses the SDK's
     * default zone instead.
     */
    public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
        return create(null, sdk);
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId, sdk);
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    public void preload(AppLovinAdLoadListener listener) {
        sdk.getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd received) {
                ad = received;
                listener.adReceived(received);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                listener.failedToReceiveAd(errorCode);
            }
        });
    }

    // an ad shows once; the next show needs another preload
    public void show(Context context, AppLovinAdRewardListener rewardListener,
                     AppLovinAdVideoPlaybackListener playbackListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        AppLovinInterstitialAdDialog dialog = new AppLovinInterstitialAdDialog(context);
        dialog.setAdVideoPlaybackListener(playbackListener);
        dialog.setAdDisplayListener(displayListener);
        dialog.setAdClickListener(clickListener);
        dialog.show(ad, rewardListener);
        ad = null;
    }
}
