/*
 * Banner side of the mediation flow: loadBanner sets the ad type and calls requestAd with the size
 * of the owning InternalBannerAd. Partner integrations report back through the
 * MediationBannerListener methods here. Loads are marked available and failures no-fill, and both
 * are passed to onMediatorResponse. loadWinner puts the chosen mediator's view, rendering it if
 * needed, into the InternalBannerAd and tells the LVDOBannerAdListener. The partner's in-progress
 * flag is cleared when a winner loads, closes or fails.
 */
package com.elviza.android.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

class BannerMediationManager extends MediationManager implements MediationBannerListener {

    private static final String logTag = "BannerMediationManager";
    private LVDOBannerAdListener bannerListener;

    private InternalBannerAd internalBannerAd;

    @SuppressLint("NewApi")
    public BannerMediationManager(Context context, InternalBannerAd internalBannerAd) {
        super(context);
        this.internalBannerAd = internalBannerAd;
    }

    public void loadBanner(Context context, AdRequest adRequest, String placement, LVDOBannerAdListener bannerListener) {
        // adType is read by clear, impression recording and the in-progress flags, so it is set
        // before requestAd.
        adType="banner";
        this.bannerListener = bannerListener;
        requestAd(context, adRequest, internalBannerAd.getAdSize(), placement);
    }

    @Override
    public void clear() {
        // Nothing is cleared when no mediators were requested.
        if (mediators != null && !mediators.isEmpty()) {
            LVDOAdUtil.clearMediators(mediators);
            MediationStateManager.clearAdRequestInProgress(mediators, adType);
        }
    }
    @Override
    public void setAdListener(Partner p, Mediator m) {
        // Registered with this manager as listener, so partner callbacks arrive at the methods
        // below.
        MediationPartnerFactory.addBannerListener(m, this);
    }

    @Override
    public void onBannerAdLoaded(Mediator mediator, Object nativeAd) {
        onMediatorAvailable(mediator);
        onMediatorResponse(mediator, nativeAd, null);
    }

    @Override
    public void onBannerAdLoaded(Mediator mediator, View v) {
        // The view is kept on the mediator; loadWinner() adds the winning one.
        onMediatorAvailable(mediator);
        onMediatorResponse(mediator, null, v);
    }

    public void setBannerListener(LVDOBannerAdListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    public boolean isAdaptive() {
        // False until a winner exists.
        return winner != null && winner.isAdaptiveBannerAd();
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void handleAdError(int mediationErrorCode, Mediator mediator) {
        super.handleAdError(mediationErrorCode, mediator);

        if (bannerListener != null) {
            // The current winner's view is reported, or null when none was chosen.
            View v = winner != null ? winner.getAdView() : null;
            bannerListener.onBannerAdFailed(v, placementId, mediationErrorCode);
        }
    }

    @Override
    public void loadWinner(Mediator mediator) {
        try {
            // Get the winning view, rendering it if needed, and add it to the internal banner ad.

            View winningView = mediator.getAdView();
            if (winningView == null) {
                winningView = mediator.renderNativeAdView();
                mediator.setAdView(winningView);
            }

            if (winningView == null) {
                // Just in case the winning view is still null after the render.
                handleAdError(3, mediator);
                return;
            }


            // The winning view goes to the InternalBannerAd before the listener is told it loaded.
            internalBannerAd.addAdView(winningView);

            // Clear the cache
            Cache.removeView(winner.mPartner.getPartnerName(), adSize.toString(), placementId);

            if (bannerListener != null) {
                bannerListener.onBannerAdLoaded(winningView, placementId);
                ChocolateLogger.i(logTag, "onBannerAdLoaded " + winningView);
            }

            // The partner's in-progress flag and the banner task entry are cleared only after the
            // view is placed.
            MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
            ChocolateAdCache.removeTask(mediator, "banner");

        } catch (Exception e) {
            ChocolateLogger.e(logTag, "loadWinner exception: ", e);
            // Any failure while placing the view is reported as error 3, the same code as a view
            // that is still null.
            handleAdError(3, mediator);
        }

    }

    @Override
    public void onBannerAdClicked(Mediator m, View v) {
        ChocolateLogger.d("medlogs", "Banner Clicked from : " + m);
        LVDOAdUtil.fireImpressionOrClickTrack(m, LVDOConstants.LVDOAdStatus.CLICK_IMPRESSION
                .getStatusName());
        if (bannerListener != null) {
            bannerListener.onBannerAdClicked(v, placementId);
        }
    }

    @Override
    public void onBannerAdClosed(Mediator m, View v) {
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(m), adType, false);
        ChocolateLogger.d("medlogs", "Banner Closed from : " + m);
        if (bannerListener != null) {
            bannerListener.onBannerAdClosed(v, placementId);
        }
    }

    @Override
    public void onBannerAdFailed(Mediator m, View v, int error, String details) {
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(m), adType, false);

        // A failure is recorded as no-fill and then also counted as a response.
        onMediatorNoFill(m, error, details);

        onMediatorResponse(m, null, v);
    }


    /**
     * percentVisible and source are only logged.
     */
    public void fireBannerImpression(int percentVisible, String source) {
        if (winner == null) {
            ChocolateLogger.w(logTag, "fireBannerImpression() failed. mWinnerMediator is null");
            return;
        }

        // Recorded for capping with this ad type, capInterval and maxAds before the tracking and
        // partner impression events fire.
        ChocolateInternal.recordImpression(contextRef.get(), adType, capInterval, maxAds);

        LVDOAdUtil.fireImpressionOrClickTrack(winner, LVDOConstants.LVDOAdStatus.VIEW_IMPRESSION
                .getStatusName());

        // fire mediator impression event.
        winner.fireMediatorImpressionEvent();

        ChocolateLogger.d(logTag, "Fire banner impression: "
                +  percentVisible + "% visible.  Source: "
                + source + " Winning partner: " + winner);
    }



}
