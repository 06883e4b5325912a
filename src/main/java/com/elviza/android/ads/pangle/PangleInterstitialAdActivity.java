/*
 * Shows a cached Pangle full-screen video ad for a partner and optional placement, and reports
 * what happens as local broadcasts. Each broadcast has the action
 * com.elviza.android.ads.pangle.PangleEvent and carries the event name in pangle_event_name.
 * onCreate takes the ad from Cache, and if none is there it reports "error" and finishes.
 * Otherwise it attaches a listener that maps SDK callbacks to impression, clicked and destroyed,
 * shows the ad and then removes it from the cache.
 */
package com.elviza.android.ads.pangle;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.elviza.android.ads.AbstractElvizaActivity;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;

public final class PangleInterstitialAdActivity extends AbstractElvizaActivity {

    private static final String TAG = "PangleMediatorIA";

    public static void notifyEvent(PangleInterstitialAdActivity activity, String eventName) {
        activity.sendPangleEvent(eventName);
    }

    /**
     * Left empty, so the activity ends only through the ad's close, via onAdClose.
     */
    @Override
    public void onBackPressed() {
        //Disable BACK button behavior.
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String partnerName = getIntent().getStringExtra("partner_name");

        // Stays null when the extra is absent, and that null is part of both the lookup key and
        // the removal key.
        String placement = null;
        if (getIntent().hasExtra("placement")) {
            placement = getIntent().getStringExtra("placement");
        }

        TTFullScreenVideoAd ttFullScreenVideoAd = (TTFullScreenVideoAd) Cache.getAdObject(partnerName, "interstitial", placement);

        if (ttFullScreenVideoAd == null) {
            ChocolateLogger.e(TAG, "ttFullScreenVideoAd is null");
            sendPangleEvent("error");
            finish();
            return;
        }

        ttFullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

            @Override
            public void onAdShow() {
                ChocolateLogger.i(TAG, "onAdShow");
                notifyEvent(PangleInterstitialAdActivity.this, "impression");
            }

            @Override
            public void onAdVideoBarClick() {
                ChocolateLogger.i(TAG, "onAdVideoBarClick");
                notifyEvent(PangleInterstitialAdActivity.this, "clicked");
            }

            @Override
            public void onAdClose() {
                ChocolateLogger.i(TAG, "onAdClose");
                notifyEvent(PangleInterstitialAdActivity.this, "destroyed");
                // Closing is the only SDK callback that finishes the activity; completion and skip
                // are only logged.
                finish();
            }

            @Override
            public void onVideoComplete() {
                ChocolateLogger.i(TAG, "onVideoComplete");
            }

            @Override
            public void onSkippedVideo() {
                ChocolateLogger.i(TAG, "onSkippedVideo");
            }

        });

        ttFullScreenVideoAd.showFullScreenVideoAd(this);
        // Removed after showing, using the same partner, type and placement key as the lookup.
        Cache.removeAdObject(partnerName, "interstitial", placement);
    }


    private void sendPangleEvent(final String eventName) {
        Intent intent = new Intent("com.elviza.android.ads.pangle.PangleEvent");
        intent.putExtra("pangle_event_name", eventName);
        sendLocalBroadcast(intent);
    }
}
