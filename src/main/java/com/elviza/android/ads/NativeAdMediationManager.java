/*
 * Adapts generic mediation to native ads. It registers itself as each mediator's native listener.
 * It turns mediator load and failure callbacks into the inherited onMediatorAvailable,
 * onMediatorNoFill and onMediatorResponse steps. It delivers the winning mediator's rendered view
 * to a NativeAdListener on the UI thread. loadNativeAd has to come first, since it sets adType and
 * nativeListener, which later callbacks read. The mediators, placementId, winner and adCount state
 * is inherited.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.view.View;

/**
 * This class drives native mediation
 */
class NativeAdMediationManager extends MediationManager implements MediationNativeAdListener {

    private static final String TAG = "NativeAdMediationManager";
    private NativeAdListener nativeListener;

    public NativeAdMediationManager(Context context) {
        super(context);
    }

    /**
     * fire mediationstatus and release mediators from state manager
     */
    @Override
    public void clear() {
        // Only a non-empty list is cleared; this releases the mediators and their in-progress
        // request state for adType.
        if (mediators != null && !mediators.isEmpty()) {
            LVDOAdUtil.clearMediators(mediators);
            MediationStateManager.clearAdRequestInProgress(mediators, adType);
        }
    }


    public void loadNativeAd(Context context, AdRequest adRequest, int nativeAdTemplate, String placement, NativeAdListener listener) {
        // Set before the request, since the error, winner and click callbacks read adType and
        // nativeListener.
        adType = "native";
        nativeListener = listener;
        requestNativeAd(context, adRequest, nativeAdTemplate, placement);
    }

    @Override
    public void handleAdError(final int error, final Mediator mediator) {
        // Base error handling runs first, then the listener is told on the UI thread with the
        // stored placement.
        super.handleAdError(error, mediator);
        if (nativeListener != null) {
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    nativeListener.onNativeAdFailed(placementId, error);
                }
            });
        }
    }

    @Override
    public void loadWinner(final Mediator mediator) {
        try {
            // process view in UI thread and notify placement
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Rendering runs inside runOnUiThread because it must be on the main
                        // thread; any failure is reported as error code 3.
                        View nativeAdView = mediator.renderNativeAdView(); // this needs to run on main thread
                        nativeListener.onNativeAdLoaded(nativeAdView, placementId);
                        ChocolateLogger.i(TAG, "loadWinner: " + mediator.mPartner.getPartnerName() + " " + mediator.getNativeAdObject());
                    } catch (Throwable t) {
                        ChocolateLogger.e(TAG, "loadWinner. failed: " + mediator.getNativeAdObject() + " exception: ", t);
                        nativeListener.onNativeAdFailed(placementId, 3);
                    } finally {
                        // The cache key pairs the NATIVE size name with adCount, so this request's
                        // cached object is dropped whether rendering worked or not.
                        final String adSize = AdSize.NATIVE.toString() + adCount; // native custom size
                        Cache.removeAdObject(mediator.mPartner.getPartnerName(), adSize, placementId);
                    }
                }
            });
            // The partner's in-progress flag is cleared right after the render is posted, not
            // after it finishes.
            MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "loadWinner: ", e);
            handleAdError(3, mediator);
        }
    }

    @Override
    public void onNativeAdClicked(final Mediator mediator) {
        ChocolateLogger.d("medlogs", "Native Ad Clicked from : " + mediator);
        LVDOAdUtil.fireImpressionOrClickTrack(mediator, LVDOConstants.LVDOAdStatus.CLICK_IMPRESSION.getStatusName());
        nativeListener.onNativeAdClicked(placementId);
    }

    @Override
    public void onNativeAdLoaded(Mediator mediator, Object nativeAdObj) {
        onMediatorAvailable(mediator);
        // Availability is marked before the response, so the base class sees this mediator as
        // filled with the given object.
        onMediatorResponse(mediator, nativeAdObj, null);
    }

    @Override
    public void onNativeAdFailed(Mediator mediator, int error, String errorCause) {
        // The partner's in-progress flag is cleared before no-fill and an empty response are
        // reported.
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        onMediatorNoFill(mediator, error, errorCause);
        onMediatorResponse(mediator, null, null);
    }


    @Override
    public void setAdListener(Partner partner, Mediator mediator) {
        mediator.setNativeAdListener(this);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    public void fireNativeAdImpression(int visiblePercentage, String source) {
        // Impressions need a selected winner; before one exists, this only logs a warning.
        if (winner == null) {
            ChocolateLogger.w(TAG, "fireNativeAdImpression() failed. mWinnerMediator is null");
            return;
        }
        // Records the impression against the cap interval and maximum ad count, then fires partner
        // tracking and the mediator's own event; visiblePercentage and source only feed the log.
        ChocolateInternal.recordImpression(contextRef.get(), adType, capInterval, maxAds);
        LVDOAdUtil.fireImpressionOrClickTrack(winner, LVDOConstants.LVDOAdStatus.VIEW_IMPRESSION.getStatusName());
        winner.fireMediatorImpressionEvent();
        ChocolateLogger.d(TAG, "Fire native ad impression: " + visiblePercentage + "% visible.  Source: "
                + source + " Winning partner: " + winner);
    }
}
