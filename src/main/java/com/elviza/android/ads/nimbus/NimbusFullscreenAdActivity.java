/*
 * Displays a Nimbus fullscreen ad that was stored in Cache under the partner name, the ad type and
 * an empty placement, and reports its progress as local broadcasts. onCreate reads the intent
 * extras, takes the cached response and hands it to showAd. showAd renders it either through
 * NimbusAdViewFragment or, for Facebook, through FANAdRenderer, and both paths attach the listener
 * from createListener. That listener and the failure paths in onCreate turn each outcome into an
 * event name, sometimes with an error code, and finish the activity on terminal events.
 */
package com.elviza.android.ads.nimbus;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.elviza.android.ads.LocalBroadcastManager;
import com.valtator.NimbusError;
import com.valtator.render.AdController;
import com.valtator.render.AdEvent;
import com.valtator.render.FANAdRenderer;
import com.valtator.request.NimbusResponse;
import com.valtator.ui.NimbusAdViewFragment;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows a cached Nimbus interstitial or rewarded ad and reports its lifecycle as local broadcasts
 * with the action "com.elviza.android.ads.nimbus.nimbusEvent".
 */
public final class NimbusFullscreenAdActivity extends AppCompatActivity {

    /**
     * Set only on the Facebook path, and onDestroy destroys it when present; the fragment path
     * keeps no reference here.
     */
    private AdController adController;
    private String partnerName;
    /**
     * Either "rewardvideo" or "interstitial"; it is part of the cache key and also the fragment
     * tag.
     */
    private String adType;
    private static final String TAG = "FSNimbusActivity";

    /**
     * Left empty so the activity is left only through the ad's own end, which drives the DESTROYED
     * event or an error.
     */
    @Override
    public void onBackPressed() {
        //Disable BACK button behavior.
    }

    private AdController.Listener createListener() {
        return new AdController.Listener() {
            @Override
            public void onAdEvent(@NonNull AdEvent adEvent) {
                // Called every time an AdEvent occurs such as Impression, Skip, Click, etc.
                ChocolateLogger.i(TAG, "fullscreenListener onAdEvent: " + adEvent);
                // IMPRESSION, COMPLETED and CLICKED only broadcast, while DESTROYED also finishes
                // the activity; any other AdEvent is only logged.
                if (adEvent == AdEvent.IMPRESSION) {
                    notifyEvent(NimbusFullscreenAdActivity.this, NimbusMediator.EVENT_IMPRESSION);
                } else if (adEvent == AdEvent.DESTROYED) {
                    notifyEvent(NimbusFullscreenAdActivity.this, NimbusMediator.EVENT_DESTROYED);
                    finish();
                } else if (adEvent == AdEvent.COMPLETED) {
                    notifyEvent(NimbusFullscreenAdActivity.this, NimbusMediator.EVENT_COMPLETED);
                } else if (adEvent == AdEvent.CLICKED) {
                    notifyEvent(NimbusFullscreenAdActivity.this, NimbusMediator.EVENT_CLICKED);
                }
            }

            @Override
            public void onError(@NonNull NimbusError error) {
                ChocolateLogger.e(TAG, "fullscreenListener onError: " + error);
                // The error code broadcast is the name of the NimbusError's errorType enum
                // constant.
                notifyEvent(NimbusFullscreenAdActivity.this, NimbusMediator.EVENT_ERROR, error.errorType.name());
                finish();
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        partnerName = getIntent().getStringExtra(NimbusMediator.EXTRA_PARTNER_NAME);
        boolean isRewarded = getIntent().getBooleanExtra(NimbusMediator.EXTRA_IS_REWARDED, false);
        adType = isRewarded ? "rewardvideo" : "interstitial";
        boolean isFacebook = getIntent().getBooleanExtra(NimbusMediator.EXTRA_IS_FACEBOOK, false);

        // The lookup uses an empty placement, so only a response stored under that same key is
        // found.
        NimbusResponse nimbusResponse = (NimbusResponse) Cache.getAdObject(partnerName, adType, "");

        if (nimbusResponse == null) {
            ChocolateLogger.e(TAG, " showInterstitialAd. nimbusResponse not in cache.");
            // "nc" marks a missing cached response; "un", below, marks any throwable raised by
            // showAd.
            notifyEvent(this, NimbusMediator.EVENT_ERROR, "nc");
            finish();
            return;
        }

        // Catching Throwable means even SDK errors end the activity with an error broadcast rather
        // than propagating out of onCreate.
        try {
            showAd(nimbusResponse, isRewarded, isFacebook);
        } catch (Throwable throwable) {
            ChocolateLogger.e(TAG, "showFullscreenAd", throwable);
            notifyEvent(this, NimbusMediator.EVENT_ERROR, "un");
            finish();
        }

    }

    @Override
    public void onDestroy() {
        // Releases the Facebook controller if there is one; destroyAdController logs and swallows
        // failures, so super.onDestroy still runs.
        destroyAdController();
        super.onDestroy();
    }

    /**
     * The two-argument form broadcasts without an error-code extra.
     */
    public static void notifyEvent(NimbusFullscreenAdActivity activity, String eventName) {
        activity.sendEvent(eventName);
    }

    public static void notifyEvent(NimbusFullscreenAdActivity activity, String eventName, String errorCode) {
        activity.sendEventBroadcast(eventName, errorCode);
    }

    private void showAd(NimbusResponse nimbusResponse, boolean isRewarded, boolean isFacebook) {
        // The entry is removed before rendering, so even if rendering throws, the same response is
        // not taken from the cache again.
        Cache.removeAdObject(partnerName, adType, "");

        ChocolateLogger.i(TAG, " showFullscreenAd.  isRewarded: " + isRewarded +
            " content_type: " + nimbusResponse.content_type +
            " bid_in_cents: " + nimbusResponse.bid_in_cents +
            " network: " + nimbusResponse.network);

        if (!isFacebook) {
            NimbusAdViewFragment adView = NimbusAdViewFragment.forNimbusAd(nimbusResponse);
            Set<AdController.Listener> listeners = new HashSet<>();
            listeners.add(createListener());
            adView.addListeners(listeners);
            adView.show(getSupportFragmentManager(), adType);
            // The fragment dismisses itself when the ad completes and is not cancelable, so it
            // stays up until the ad itself ends.
            adView.setDismissOnComplete(true);
            adView.setCancelable(false);
            if (isRewarded) {
                // Only rewarded ads get the close-button delay of 60 * 1000 = 60000; interstitials
                // keep the fragment's default.
                adView.setCloseButtonDelay(60 * 1000);
            }
        } else { //Facebook
            // The renderer is given this activity. The listener is added before start so that
            // events raised once the ad starts reach it.
            adController = new FANAdRenderer().render(nimbusResponse, this);
            adController.listeners().add(createListener());
            adController.start();
        }
    }

    private void sendEvent(String eventName) {
        sendEventBroadcast(eventName, null);
    }

    private void sendEventBroadcast(String eventName, String errorCode) {
        Intent intent = new Intent(NimbusMediator.NIMBUS_EVENT_ACTION);
        intent.putExtra(NimbusMediator.EXTRA_EVENT_NAME, eventName);
        // The error-code extra is added only when a code is given, so receivers find it absent for
        // non-error events.
        if (errorCode != null) {
            intent.putExtra(NimbusMediator.EXTRA_EVENT_ERROR_CODE, errorCode);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void destroyAdController() {
        // Null unless the Facebook path ran.
        if (adController != null) {
            try {
                adController.destroy();
            } catch (Throwable throwable) {
                ChocolateLogger.e(TAG, "closeFullscreenFacebookAd failed", throwable);
            }
        }
    }
}
