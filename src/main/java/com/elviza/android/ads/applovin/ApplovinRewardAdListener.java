/*
 * Receives AppLovin rewarded-video callbacks and relays load, show, dismiss and completion to
 * BaseAdListener's rewarded-video methods. The zone id, ad type and interstitial must be set
 * before a load completes, because adReceived hands all three to the mediator's cache. A failed
 * load walks the mediator's related partners: each failure sends a no-fill tracker, switches to
 * the next partner and loads again. Only an empty list lets the failure reach the listener.
 * Clicks, quota, reward and validation callbacks are only logged.
 */
package com.elviza.android.ads.applovin;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.elviza.android.ads.BaseAdListener;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.MediationRewardVideoListener;
import com.elviza.android.ads.Partner;

import java.util.Map;

class ApplovinRewardAdListener extends BaseAdListener implements AppLovinAdRewardListener, AppLovinAdLoadListener,
        AppLovinAdVideoPlaybackListener, AppLovinAdDisplayListener, AppLovinAdClickListener {

    private static final String TAG = "AppLovinRewardLis";

    private String zoneId;
    private String adType;
    private AppLovinIncentivizedInterstitial incentivizedInterstitial;
    /**
     * Kept with its concrete AppLovinMediator type, alongside the inherited mediator, so the
     * AppLovin-specific cache, partner list and reload calls can be reached.
     */
    private final AppLovinMediator mediator;

    public ApplovinRewardAdListener(AppLovinMediator mediator, Partner partner, MediationRewardVideoListener listener) {
        super(mediator, partner, listener);
        this.mediator = mediator;
    }

    public void setIncentivizedInterstitial(AppLovinIncentivizedInterstitial incentivizedInterstitial) {
        this.incentivizedInterstitial = incentivizedInterstitial;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        ChocolateLogger.d(TAG, "Rewarded video ad clicked." + appLovinAd.getType().getLabel());
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        ChocolateLogger.d(TAG, "Rewarded video ad displayed.");
        onRewardedVideoShown(mMediator, appLovinAd);
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        ChocolateLogger.d(TAG, "Rewarded video ad hidden.");

        // A Throwable from the dismissal relay is logged here instead of being thrown back into
        // the AppLovin callback.
        try {
            onRewardedVideoDismissed(mMediator, appLovinAd);
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "adHidden failed: " + t);
        }
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        // The ad is cached before the loaded event is relayed, so it is already stored when the
        // listener hears of it; any setter not yet called passes null.
        mediator.cacheRewardedAd(appLovinAd, incentivizedInterstitial, this, zoneId, adType);
        onRewardedVideoLoaded(mMediator, appLovinAd);
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        ChocolateLogger.d(TAG, "Rewarded video failed." + errorCode);

        // Maps AppLovin error codes to the SDK's result codes.
        int error;
        // Example: -900 becomes 1, 204 becomes 0, -1009 becomes 2, and any other code, such as
        // 500, becomes 3.
        switch (errorCode) {
            case -900:
                error = 1;
                break;
            case 204:
                error = 0;
                break;
            case -1009:
                error = 2;
                break;
            default:
                error = 3;
                break;
        }

        try {
            if (mediator.getRelatedPartners().size() > 0) {
                ChocolateLogger.i(TAG, "failedToReceiveAd() sent no-fill for " + mediator.mPartner.getAdUnitId() + " ad network id: " + mediator.mPartner.getAdNetworkId());
                // The time sent is the milliseconds since the mediator's startTime, reported for
                // the partner that just failed, before mPartner is replaced.
                mediator.sendNoFillTracker(mediator.mContext, mediator, mediator.mPartner, (int) (System.currentTimeMillis() - mediator.startTime));

                // removeFirst shrinks the list, so each failure uses up one partner and the
                // retries stop once it is empty; loadRewarded then runs for the new partner.
                mediator.mPartner = mediator.getRelatedPartners().removeFirst();
                ChocolateLogger.i(TAG, "onRewardedVideoAdFailedToLoad() make another attempt for " + mediator.mPartner.getAdUnitId() + " ad network id: " + mediator.mPartner.getAdNetworkId());
                mediator.loadRewarded();
            } else {
                onRewardedVideoFailed(mediator, null, error, AppLovinMediator.errorCodeToString(errorCode));
            }
        } catch (Exception e) {
            // If tracking, switching or reloading throws, the failure is reported with code 3
            // whatever the mapped value was.
            ChocolateLogger.e(TAG, "", e);
            onRewardedVideoFailed(mediator, null, 3, AppLovinMediator.errorCodeToString(errorCode));
        }
    }

    public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
        ChocolateLogger.d(TAG, "Rewarded video user declined to view ad.");
    }

    @Override
    public void userOverQuota(AppLovinAd appLovinAd, Map map) {
        ChocolateLogger.d(TAG, "Rewarded video user over quota.");
    }

    @Override
    public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
        ChocolateLogger.d(TAG, "Rewarded video user reward rejected.");
    }

    @Override
    public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
        // Amount and currency are read from the map as strings and only logged; no reward event is
        // relayed from here.
        String currencyName = (String) map.get("currency");
        ChocolateLogger.d(TAG, "Reward for Applovin Ad Amount is..." + ((String) map.get("amount")) + "...name of reward..." + currencyName);
    }

    @Override
    public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode) {
        ChocolateLogger.d(TAG, "Rewarded video user validation request failed with error code..." + errorCode);
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd appLovinAd) {
        ChocolateLogger.d(TAG, "Rewarded video playback Began.");
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
        ChocolateLogger.d(TAG, "Rewarded video playback ended and full played " + fullyWatched);
        // Only a fully watched video reports completion; percentViewed is not used, so a partial
        // view raises no event.
        if (fullyWatched) {
            onRewardedVideoCompleted(mMediator, appLovinAd);
        }
    }
}
