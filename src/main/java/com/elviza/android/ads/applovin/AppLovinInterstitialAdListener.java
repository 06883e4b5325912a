/*
 * Bridges AppLovin interstitial callbacks into the mediation layer by forwarding click, display,
 * hide and load events to the BaseAdListener interstitial hooks. On a successful load the ad is
 * first stored in the mediator's cache together with the dialog, zone id and ad type set on this
 * listener, so those setters should run before loading starts. On a load failure it works through
 * the mediator's list of related partners, retrying with the next one, and reports failure only
 * when that list is empty.
 */
package com.elviza.android.ads.applovin;

import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.elviza.android.ads.BaseAdListener;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.MediationInterstitialListener;
import com.elviza.android.ads.Partner;

// This is to capture all listener events
class AppLovinInterstitialAdListener extends BaseAdListener implements AppLovinAdClickListener,
        AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdVideoPlaybackListener {

    private static final String LOG_TAG = "AppLovinInterstLis";
    /**
     * Typed reference to the same mediator given to the base class, kept so AppLovin-specific
     * calls such as cacheInterstitialAd and loadInterstitial are reachable.
     */
    private final AppLovinMediator mediator;
    private AppLovinInterstitialAdDialog dialog;
    private String zoneId;
    private String adType;

    public AppLovinInterstitialAdListener(AppLovinMediator mediator, Partner partner,
                                          MediationInterstitialListener listener) {
        super(mediator, partner, listener);
        this.mediator = mediator;
    }

    public void setDialog(AppLovinInterstitialAdDialog dialog) {
        this.dialog = dialog;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        ChocolateLogger.d(LOG_TAG, "AppLovin Ad Clicked..");
        onInterstitialClicked(mMediator, appLovinAd);
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        ChocolateLogger.d(LOG_TAG, "AppLovin Ad Displayed..");
        onInterstitialShown(mMediator, appLovinAd);
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        ChocolateLogger.d(LOG_TAG, "AppLovin Ad  Hidden..");
        onInterstitialDismissed(mMediator, appLovinAd);
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        // Caching runs before the loaded callback so the ad is stored first; a dialog, zone id or
        // ad type never set here is cached as null.
        mediator.cacheInterstitialAd(appLovinAd, dialog, zoneId, adType);
        onInterstitialLoaded(mMediator, appLovinAd);
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        ChocolateLogger.d(LOG_TAG, "AppLovin failed To Receive Ad.." + errorCode);


        final int mediatorNoFillCode;

        // Map AppLovin error codes to mediation error codes
        switch (errorCode) {
            case 204:
                mediatorNoFillCode = 0;
                break;
            case -900:
                mediatorNoFillCode = 1;
                break;
            case -1009:
                mediatorNoFillCode = 2;
                break;
            default:
                mediatorNoFillCode = 3;
                break;
        }
        try {
            // While related partners remain, a no-fill is tracked for the current partner with the
            // milliseconds elapsed since the mediator's startTime, then the next partner is loaded
            // and this listener handles that attempt's outcome.
            if (mediator.getRelatedPartners().size() > 0) {
                ChocolateLogger.i(LOG_TAG, "failedToReceiveAd() sent no-fill for " + mediator.mPartner.getAdUnitId() + " ad network id: "
                        + mediator.mPartner.getAdNetworkId());

                mediator.sendNoFillTracker(mediator.mContext, mediator, mediator.mPartner, (int) (System.currentTimeMillis() - mediator.startTime));
                // removeFirst shrinks the list on each retry, so the fallback chain ends once it
                // is empty.
                mediator.mPartner = mediator.getRelatedPartners().removeFirst();
                ChocolateLogger.i(LOG_TAG, "onRewardedVideoAdFailedToLoad() make another attempt for " + mPartner.getAdUnitId() + " ad network id: "
                        + mediator.mPartner.getAdNetworkId());
                mediator.loadInterstitial();
            } else {
                onInterstitialFailed(mediator, null, mediatorNoFillCode, AppLovinMediator.errorCodeToString(errorCode));
            }

        } catch (Exception e) {
            // Any exception during fallback stops the chain and reports code 3, the same as an
            // unlisted AppLovin code.
            ChocolateLogger.e(LOG_TAG, "", e);
            onInterstitialFailed(mediator, null, 3, AppLovinMediator.errorCodeToString(errorCode));
        }
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd appLovinAd) {
        // Video playback events are only logged and are not forwarded to the mediation listener.
        ChocolateLogger.d(LOG_TAG, "AppLovin Video Playback Began..");
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
        ChocolateLogger.d(LOG_TAG, "AppLovin Video Playback Ended..");
    }
}
