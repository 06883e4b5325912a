/*
 * Runs one rewarded-video mediation round for an LVDORewardedAd and reports it to an
 * LVDORewardedAdListener. loadAd stores the listener and starts the request in the
 * MediationManager base class, and partner events come back through the
 * MediationRewardVideoListener methods that setAdListener registers. The first call to loadWinner
 * or handleAdError sets adResolved, and nothing here resets it. Each partner event updates the
 * in-progress flags in MediationStateManager or tracking. It then posts the listener call to the
 * UI thread, where the listener is read only when the runnable runs.
 */
package com.elviza.android.ads;

import android.content.Context;

import java.lang.ref.WeakReference;

class RewardedMediationManager extends MediationManager implements MediationRewardVideoListener {
    private static final String TAG = "RewardedMediationManager";

    private LVDORewardedAd rewardedAd;
    private LVDORewardedAdListener listener;
    /**
     * Once true, loadWinner returns at once and handleAdError does only its base-class work, so
     * this instance reports loaded or failed to the listener at most once.
     */
    private boolean adResolved;

    public RewardedMediationManager(Context context, LVDORewardedAd rewardedAd) {
        super(context);
        adType = "rewardvideo";
        // Held weakly so this manager does not keep the Context alive; contextRef.get() can then
        // return null.
        contextRef = new WeakReference<>(context);
        this.rewardedAd = rewardedAd;
    }

    @Override
    public void clear() {
        // Mediators are only cleared when the list has entries, but rewardedAd and listener are
        // nulled in every case, so later callbacks skip the listener until the setters below
        // restore them.
        if(mediators != null && !mediators.isEmpty()) {
            LVDOAdUtil.clearMediators(mediators);
            MediationStateManager.clearAdRequestInProgress(mediators, adType);
        }
        rewardedAd = null;
        listener = null;
    }

    public void loadAd(AdRequest adRequest, String placementId, LVDORewardedAdListener listener) {
        // Stored before the request starts so that callbacks from this round find it.
        this.listener = listener;
        super.requestAdWithDefaultSize(contextRef.get(), adRequest, placementId);
    }

    /**
     * A mediator that is not ready, or that throws while showing, is reported as a show error with
     * code 3, the same code loadWinner uses for a missing rewardedAd.
     */
    public void showRewardedAd() {
        try {
            // The winner is removed from ChocolateAdCache only after showRewardedAd returns; the
            // return skips the code-3 error report below.
            if(winner.isAdReadyToShow()){
                winner.showRewardedAd();
                ChocolateAdCache.removeTask(winner, "rewardvideo");
                return;
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "showRewardedAd() failed", e);
        }
        onRewardedVideoShownError(winner, null, 3);
    }

    @Override
    public void handleAdError(final int errorCode, Mediator mediator) {
        // The base class handles every error, even after resolution; only the listener call is
        // guarded by adResolved.
        super.handleAdError(errorCode, mediator);
        if(adResolved) {
            return;
        }
        adResolved = true;
        ChocolateLogger.d("medlogs", "Reward AD Error From : " + errorCode);
        // Posted to the UI thread, and listener is read when the runnable runs, so a clear() in
        // between suppresses the callback.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener != null){
                    listener.onRewardedVideoFailed(rewardedAd, placementId, errorCode);
                }
            }
        });
    }


    @Override
    public void loadWinner(Mediator mediator){
        if(adResolved) {
            return;
        }
        adResolved = true;
        if(rewardedAd == null) {
            ChocolateLogger.e("medlogs", "loadWinner() failed since mLvdoRewardedAd is null");
            handleAdError(3, mediator);
            return;
        }

        rewardedAd.release();
        ChocolateLogger.d("medlogs", "Rewarded AD Winner from : " + mediator);
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener != null){
                    listener.onRewardedVideoLoaded(rewardedAd, placementId);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoCompleted(Mediator mediator, Object rewardAd) {
        ChocolateLogger.i(TAG, "onRewardedVideoCompleted uuuuu: " + mediator);
        try {
            ChocolateLogger.d("medlogs", "Rewarded Completed from : " + mediator);
            // The tracking values come from rewardedAd, not from the mediator. If this call
            // throws, the exception is logged and the completed callback is never posted.
            LVDOAdUtil.fireRewardCompleteTrack(mediator, rewardedAd.getAdUnitId(),
                    rewardedAd.getRewardName(), rewardedAd.getRequestId(), rewardedAd.getPlacementId(), responseFlag);
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(listener != null){
                        ChocolateLogger.d(TAG, "mLvdoRewardedAdListener: " + listener);
                        listener.onRewardedVideoCompleted(rewardedAd, placementId);
                    }
                }
            });
        } catch(Exception e) {
            ChocolateLogger.e(TAG, "onRewardedVideoCompleted() failed. "
               +"mediator: " + mediator + " rewardAd: " + rewardAd, e);
        }
    }

    @Override
    public void onRewardedVideoDismissed(Mediator mediator, Object rewardAd) {
        ChocolateLogger.d("medlogs", "Rewarded Ad Dismissed from : " + mediator);
        // Dismissed, show error and failed clear the partner's in-progress flag for adType; loaded
        // clears it only for a prefetch.
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener != null){
                    listener.onRewardedVideoDismissed(rewardedAd, placementId);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoFailed(
            Mediator mediator, Object rewardAd, int errorCode, String errorMessage) {
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        try {
            // A failure here is logged, and onMediatorResponse still runs, so the base class
            // counts this partner as having answered.
            onMediatorNoFill(mediator, errorCode, errorMessage);
        } catch(Exception e) {
            ChocolateLogger.e(TAG, "onRewardedVideoFailed() failed. "
                    +"mediator: " + mediator + " rewardAd: " + rewardAd + " errorCode: " + errorCode, e);
        }
        onMediatorResponse(mediator, null, null);
    }

    @Override
    public void onRewardedVideoLoaded(Mediator mediator, Object rewardAd) {
        // Outside a prefetch the flag stays set after a load, until dismissed, show error or
        // failed clears it.
        if(isPrefetch()) {
            MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        }
        try {
            onMediatorAvailable(mediator);
        } catch(Exception e) {
            ChocolateLogger.e(TAG, "onRewardedVideoLoaded() failed. "
                    +"mediator: " + mediator + " rewardAd: " + rewardAd, e);
        }
        onMediatorResponse(mediator, null, null);
    }

    @Override
    public void onRewardedVideoShown(Mediator mediator, Object rewardAd) {
        try {
            // Impression capping uses the base class's capInterval and maxAds values.
            ChocolateInternal.recordImpression(contextRef.get(), adType, capInterval, maxAds);
            ChocolateLogger.d("medlogs", "Rewarded Ad Shown from : " + mediator);
            // Tracking uses winner rather than the mediator that reported the event.
            LVDOAdUtil.fireImpressionOrClickTrack(winner, LVDOConstants.LVDOAdStatus.VIEW_IMPRESSION.getStatusName());
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(listener != null){
                        listener.onRewardedVideoShown(rewardedAd, placementId);
                    }
                }
            });
        } catch(Exception e) {
            ChocolateLogger.e(TAG, "onRewardedVideoShown() failed. "
                    +"mediator: " + mediator + " rewardAd: " + rewardAd, e);
        }
    }

    @Override
    public void onRewardedVideoShownError(Mediator mediator, Object rewardAd, final int errorCode) {
        ChocolateLogger.d("medlogs", "Rewarded Ad Shown Error From : " + mediator);
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener != null){
                    listener.onRewardedVideoShownError(rewardedAd, placementId, errorCode);
                }
            }
        });
    }

    @Override
    public void pause() {
        // Pause and resume do nothing while winner is null.
        if(winner != null) {
            winner.pause();
        }
    }

    @Override
    public void resume() {
        if(winner != null) {
            winner.resume();
        }
    }

    @Override
    public void setAdListener(Partner partner, Mediator mediator) {
        // This registration is how the reward-video callbacks in this class get called; the
        // partner argument is not used.
        MediationPartnerFactory.addRewardVideoListener(mediator, this);
    }

    /**
     * Together with setRewardedAd, this lets the owner restore the references that clear() nulls.
     */
    public void setListener(LVDORewardedAdListener listener) {
        this.listener = listener;
    }

    public void setRewardedAd(LVDORewardedAd rewardedAd) {
        this.rewardedAd = rewardedAd;
    }
}
