/*
 * Exposes a rewarded ad by forwarding every call to a single InternalRewardedAd. That object is
 * created in the constructor from the context, the listener and this wrapper, and is held in a
 * final field. Several getters read its fields directly, and their names differ from the fields
 * they read.
 */
package com.elviza.android.ads;

import android.content.Context;

class LVDORewardedAd implements ChocolatePlatformAd {

    private static final String LOG_TAG = "LVDORewardedAd";

    private final InternalRewardedAd internalAd;

    public LVDORewardedAd(final Context context, final LVDORewardedAdListener adListener) {
        internalAd = new InternalRewardedAd(context, adListener, this);
    }


    public void setMediationManager(final RewardedMediationManager rewardedMediationManager) {
        internalAd.setMediationManager(rewardedMediationManager);
    }

    public RewardedMediationManager getMediationManager() {
        return internalAd.getMediationManager();
    }

    /**
     * Returns the internal extraData field, not a field named for a placement id; likewise the
     * getters below read customData, secretKey and userId.
     */
    public String getPlacementId() {
        return internalAd.extraData;
    }

    public String getRequestId() {
        return internalAd.customData;
    }


    @Override
    public void destroyView() {
        internalAd.destroyView();
    }

    public String getAdUnitId() {
        return internalAd.secretKey;
    }

    public String getRewardName() {
        return internalAd.userId;
    }

    public void release() {
        internalAd.updateExpiry();
    }


    @Override
    public String getWinningPartnerName() {
        return internalAd.getWinningPartnerName();
    }

    @Override
    public boolean isReady() {
        return internalAd.isReady();
    }

    public void onPause() {
        internalAd.pauseAd();
    }

    public void onResume() {
        internalAd.resumeAd();
    }


    /**
     * IllegalArgumentException is unchecked, so declaring it does not force callers to catch it;
     * the four strings reach the internal ad in the same order.
     */
    public void showRewardAd(String userId,String secretKey,String extraData, String customData) throws IllegalArgumentException {
        internalAd.showRewardAd(userId,secretKey,extraData,customData);
    }

    public long getAdTimestamp() {
        return internalAd.getExpiry();
    }

    /**
     * Loads an ad with no placement.
     *
     * @param adRequest the request.
     */
    public void loadAd(AdRequest adRequest) {
        // Passes a null placement id on to the GDPR-checking load.
        loadAd(adRequest, null);
    }

    /**
     * Loads an ad once the stored GDPR status allows it.
     *
     * @param adRequest the request.
     * @param placementId the placement.
     */
    public void loadAd(AdRequest adRequest, String placementId) {
        internalAd.loadAdWithGdprCheck(adRequest, placementId);
    }

}
