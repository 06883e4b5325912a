/*
 * Mediates interstitial loads: it registers itself as the interstitial listener of each partner
 * mediator, passes loads and no-fills to the base MediationManager, and relays the results to the
 * LVDOInterstitialAdListener on the UI thread along with the owning LVDOInterstitialAd and
 * placementId. The handled flag lets at most one load or failure report reach the listener per
 * request, and showInterstitial clears it so a failed show can report again. clear() drops the
 * public ad and the listener, after which callbacks find null and stay silent.
 */
package com.elviza.android.ads;

import android.content.Context;

class InterstitialMediationManager extends MediationManager implements MediationInterstitialListener{

    /**
     * Cleared by clear(); once null, loadWinner takes its error branch.
     */
    private LVDOInterstitialAd lvdoInterstitialAd;

    private LVDOInterstitialAdListener listener;

    public InterstitialMediationManager(Context context, LVDOInterstitialAd lvdoInterstitialAd) {
        super(context);
        // This type string keys the in-progress state, the cache removal, and the impression
        // records.
        adType = "interstitial";
        this.lvdoInterstitialAd = lvdoInterstitialAd;
    }

    @Override
    public void clear() {
        // Mediators are cleared and their in-progress marks released only when there are any.
        if (mediators != null && !mediators.isEmpty()) {
            LVDOAdUtil.clearMediators(mediators);
            MediationStateManager.clearAdRequestInProgress(mediators, adType);
        }
        lvdoInterstitialAd = null;
        listener = null;
    }

    public void showInterstitial() {

        if(winner != null && winner.isAdReadyToShow()) {
            winner.showInterstitialAd();
            // This ad now being shown, so not needed in cache
            ChocolateAdCache.removeTask(winner, "interstitial");
        }
        else {
            // Showing with no ready winner reports error 0 through the usual failure path, though
            // the load was already reported.
            handled = false;
            handleAdError(0, winner);
        }
    }

    @Override
    public void setAdListener(Partner partner, Mediator mediator) {
        // Makes this manager the target of each mediator's interstitial callbacks.
        MediationPartnerFactory.addInterstitialListener(mediator, this);
    }

    public void setListener(LVDOInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadWithListener(Context context, final AdRequest request, String key, LVDOInterstitialAdListener listener){
        // The listener is stored before the request so that early callbacks can reach it.
        this.listener = listener;
        super.requestAdWithDefaultSize(context, request, key);
    }

    @Override
    public void onInterstitialLoaded(Mediator mediator, Object sender) {
        // A prefetched ad waits in the cache, so its partner is free for other requests.
        if (isPrefetch()) {
            MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        }
        // The base class receives the mediator first as available, then as a response.
        onMediatorAvailable(mediator);
        onMediatorResponse(mediator, null, null);
    }

    /**
     * True once a load or failure has been reported for the current request.
     */
    private boolean handled;

    @Override
    public void loadWinner(Mediator winner) {

        if(handled)
            return;

        handled = true;

        if (lvdoInterstitialAd == null){
            // With handled already set, handleAdError below runs only the base handling and does
            // not notify the listener.
            ChocolateLogger.e("medlogs", "InterstitialMediationManager.loadWinner() failed since mLvdoInterstitialAd is null");
            handleAdError(3, winner);
            return;
        }

        lvdoInterstitialAd.release();

        ChocolateLogger.d("medlogs", "InterstitialMediationManager.loadWinner() : " + winner);

        // The listener and public ad are read when the runnable runs, so a clear() before then
        // suppresses the callback.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener!=null)
                    listener.onInterstitialLoaded(getLvdoInterstitialAd(InterstitialMediationManager.this), placementId);
            }
        });
    }

    @Override
    public void handleAdError(final int error, Mediator mediator) {
        // Base error handling runs on every call, even when the listener has already been
        // notified.
        super.handleAdError(error, mediator);

        if(handled)
            return;
        else
            handled = true;

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener!=null)
                    listener.onInterstitialFailed(getLvdoInterstitialAd(InterstitialMediationManager.this), placementId, error);
            }
        });
    }

    @Override
    public void onInterstitialFailed(Mediator mediator, Object sender, final int error, String errorString) {
        ChocolateLogger.d("medlogs", "Interstitial Failed from : " + mediator+"..with error ..."+error);
        // Marks the partner free before the no-fill is recorded and the response counted.
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        onMediatorNoFill(mediator, error, errorString);

        onMediatorResponse(mediator, null, null);
    }

    @Override
    public void onInterstitialDismissed(Mediator mediator, Object sender) {
        ChocolateLogger.d("medlogs", "Interstitial Dismissed from : " + mediator);
        // A dismissal also frees the partner for new requests of this type.
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener!=null)
                    listener.onInterstitialDismissed(getLvdoInterstitialAd(InterstitialMediationManager.this), placementId);
            }
        });
    }

    @Override
    public void onInterstitialShown(Mediator mediator, Object sender) {
        ChocolateLogger.d("medlogs", "InterstitialMediationManager.onInterstitialShown() fire impression: " + mediator);

        // record the impression
        ChocolateInternal.recordImpression(contextRef.get(), adType, capInterval, maxAds);

        LVDOAdUtil.fireImpressionOrClickTrack(mediator, LVDOConstants.LVDOAdStatus.VIEW_IMPRESSION.getStatusName());

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener!=null)
                    listener.onInterstitialShown(getLvdoInterstitialAd(InterstitialMediationManager.this), placementId);
            }
        });
    }

    @Override
    public void onInterstitialClicked(Mediator mediator, Object sender) {
        ChocolateLogger.d("medlogs", "Interstitial Clicked from : " + mediator);

        LVDOAdUtil.fireImpressionOrClickTrack(mediator, LVDOConstants.LVDOAdStatus.CLICK_IMPRESSION.getStatusName());

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener!=null)
                    listener.onInterstitialClicked(getLvdoInterstitialAd(InterstitialMediationManager.this), placementId);
            }
        });
    }

    @Override
    public void pause() {
        if(winner!=null) {
            winner.pause();
        }
    }

    @Override
    public void resume() {
        if(winner!=null) {
            winner.resume();
        }
    }

    /**
     * Used by the runnables above; both accessors return null after clear().
     */
    public static LVDOInterstitialAd getLvdoInterstitialAd(InterstitialMediationManager manager) {
        return manager.lvdoInterstitialAd;
    }

    public static LVDOInterstitialAdListener getListener(InterstitialMediationManager manager) {
        return manager.listener;
    }
}
