/*
 * Receives the result of a rewarded-video request made by NimbusMediator.loadRewardedAd. A
 * response sets the partner's yield and bidder. It is then cached for NimbusMediator.LIFETIME
 * under the partner name and ad type with an empty placement, where showRewardedAd and
 * isAdReadyToShow look for it. Only then does the rewarded listener hear the ad loaded; an error
 * becomes a failure callback.
 */
package com.elviza.android.ads.nimbus;

import com.valtator.NimbusAdManager;
import com.valtator.NimbusError;
import com.valtator.render.AdController;
import com.valtator.request.NimbusResponse;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;

class RewardedAdListener implements NimbusAdManager.Listener {
    public final NimbusMediator mediator;

    public RewardedAdListener(NimbusMediator mediator) {
        this.mediator = mediator;
    }

    @Override
    public void onAdRendered(AdController adController) {
        ChocolateLogger.i("NimbusMediator", "loadRewardedAd onAdRendered");
    }

    @Override
    public void onAdResponse(NimbusResponse response) {
        ChocolateLogger.i("NimbusMediator", "rewarded onAdResponse network: " + response.network + " yield: " + (response.bid_in_cents / 100f));

        mediator.mPartner.setYield(response.bid_in_cents / 100f, response.network);
        mediator.mPartner.setBidder(response.network);
        Cache.putAdObject(mediator.mPartner.getPartnerName(), mediator.mPartner.getType(), "", response, NimbusMediator.LIFETIME);

        mediator.mMediationRewardVideoListener.onRewardedVideoLoaded(mediator, response);
    }

    @Override
    public void onError(NimbusError nimbusError) {
        ChocolateLogger.i("NimbusMediator", "loadRewardedAd onError: " + nimbusError);
        // The numeric code is the error type's ordinal; the string code is null for a no-bid.
        mediator.mMediationRewardVideoListener.onRewardedVideoFailed(mediator, null, nimbusError.errorType.ordinal(), NimbusMediator.toErrorCode(nimbusError));
    }
}
