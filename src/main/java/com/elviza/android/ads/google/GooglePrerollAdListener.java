package com.elviza.android.ads.google;

import android.view.View;

import com.elviza.android.ads.BaseAdListener;
import com.elviza.android.ads.MediationPrerollVideoListener;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.elviza.android.ads.PrerollAdListener;

/**
 * Forwards preroll view events to BaseAdListener with the mediator; innerTag is not used.
 */
class GooglePrerollAdListener extends BaseAdListener implements PrerollAdListener {

    public GooglePrerollAdListener(Mediator mediator, Partner partner, MediationPrerollVideoListener adListener) {
        super(mediator, partner, adListener);
    }

    @Override
    public void onPrerollAdClicked(View view, String innerTag) {
        onPrerollAdClicked(mMediator, view);
    }
    @Override
    public void onPrerollAdCompleted(View view, String innerTag) {
        onPrerollAdCompleted(mMediator, view);
    }
    @Override
    public void onPrerollAdFailed(View view, String innerTag, int i) {
        onPrerollAdFailed(mMediator, view, i, null);
    }
    @Override
    public void onPrerollAdLoaded(View view, String innerTag) {
        onPrerollAdLoaded(mMediator, view);
    }
    @Override
    public void onPrerollAdShown(View view, String innerTag) {
        onPrerollAdShown(mMediator, view);
    }
    @Override
    public void onPrerollAdShownError(View view, String innerTag) {
        // Show errors always carry result code 3.
        onPrerollAdShownError(mMediator, view, 3);
    }
}
