/*
 * Wraps an InternalPreRollVideoAd in a RelativeLayout so the pre-roll can sit in a view hierarchy,
 * and forwards every call to that internal ad. The internal ad is built in the constructor from
 * the context and this view, so it exists before any load, show or lifecycle call.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.widget.RelativeLayout;

class LVDOPreRollAd extends RelativeLayout implements ChocolatePlatformAd {

    public static final String TAG = "PreRollVideoAd";

    private InternalPreRollVideoAd internalAd;

    public LVDOPreRollAd(Context context) {
        super(context);
        internalAd = new InternalPreRollVideoAd(context, this);
    }

    public void showAd() {
        internalAd.show();
    }

    public long getAdTimestamp() {
        return internalAd.getExpiryTime();
    }

    public void loadAd (AdRequest adRequest, final AdSize adSize,
                       final String hostId, final PrerollAdListener listener) {
        internalAd.loadAd(adRequest, adSize, hostId, listener);
    }


    public PrerollMediationManager getMediationManager() {
        return internalAd.getMediationManager();
    }

    public Mediator getMediator() {
        return internalAd.getMediator();
    }


    public void setMediationManager(final PrerollMediationManager prerollMediationManager) {
        internalAd.setMediationManager(prerollMediationManager);
    }

    /**
     * Resets the internal expiry rather than tearing the ad down; destroyView is the separate call
     * that does that.
     */
    public void dismiss() {
        internalAd.resetExpiry();
    }


    @Override
    public void destroyView() {
        internalAd.destroyView();
    }


    @Override
    public String getWinningPartnerName() {
        return internalAd.getWinningPartnerName();
    }

    @Override
    public boolean isReady() {
        return internalAd.isReady();
    }

    /**
     * Meant for the host activity's pause and resume callbacks, which it forwards to the internal
     * ad.
     */
    public void onPause() {
        internalAd.pause();
    }

    public void onResume() {
        internalAd.resume();
    }

}
