/*
 * Adapts the preroll view's PrerollAdListener callbacks to BaseAdListener's mediator-based
 * methods, dropping the placement argument on every call.
 */
package com.elviza.android.ads.google;

import android.view.View;

import com.elviza.android.ads.BaseAdListener;
import com.elviza.android.ads.MediationPrerollVideoListener;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.elviza.android.ads.PrerollAdListener;

/**
 * Forwards preroll view events to BaseAdListener with the mediator; placement is not used.
 */
class GooglePrerollAdListener extends BaseAdListener implements PrerollAdListener {

    public GooglePrerollAdListener(Mediator mediator, Partner partner, MediationPrerollVideoListener adListener) {
        super(mediator, partner, adListener);
    }

    @Override
    public void onPrerollAdClicked(View view, String placement) {
        onPrerollAdClicked(mMediator, view);
    }
    @Override
    public void onPrerollAdCompleted(View view, String placement) {
        onPrerollAdCompleted(mMediator, view);
    }
    @Override
    public void onPrerollAdFailed(View view, String placement, int errorCode) {
        // The view's error code passes through unchanged, with no message attached.
        onPrerollAdFailed(mMediator, view, errorCode, null);
    }
    @Override
    public void onPrerollAdLoaded(View view, String placement) {
        onPrerollAdLoaded(mMediator, view);
    }
    @Override
    public void onPrerollAdShown(View view, String placement) {
        onPrerollAdShown(mMediator, view);
    }
    @Override
    public void onPrerollAdShownError(View view, String placement) {
        // A show error carries no code of its own, so it is always reported with code 3.
        onPrerollAdShownError(mMediator, view, 3);
    }
}
