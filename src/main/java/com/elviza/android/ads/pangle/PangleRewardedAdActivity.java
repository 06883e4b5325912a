/*
 * Shows a cached Pangle rewarded video and reports its lifecycle as local broadcasts. onCreate
 * fetches the ad from Cache using the partner name and the optional placement from the intent. If
 * no ad is found, it sends "error" and finishes. Otherwise it attaches a listener that turns SDK
 * callbacks into event names, shows the ad, and removes the ad from the cache. The back button is
 * ignored, so the activity closes only through finish calls in these callbacks.
 */
package com.elviza.android.ads.pangle;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.elviza.android.ads.AbstractElvizaActivity;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PangleRewardedAdActivity extends AbstractElvizaActivity {

    private static final String TAG = "PangleMediatorRA";

    /**
     * Ensures "completed" is broadcast at most once, even though both video completion and reward
     * verification send it.
     */
    private final AtomicBoolean rewardGranted = new AtomicBoolean(false);

    public static void notifyEvent(PangleRewardedAdActivity elvizaActivity, String event) {
        elvizaActivity.sendEvent(event);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the extra is absent, placement stays null, and that same null is used for both the
        // lookup and the later removal.
        String partnerName = getIntent().getStringExtra("partner_name");
        String placement = null;
        if (getIntent().hasExtra("placement")) {
            placement = getIntent().getStringExtra("placement");
        }

        TTRewardVideoAd ttRewardVideoAd = (TTRewardVideoAd) Cache.getAdObject(partnerName,
                "rewardvideo", placement);
        // Returning here skips the listener and the show, so the only event from this launch is
        // "error".
        if(ttRewardVideoAd == null) {
            ChocolateLogger.e(TAG, "ttRewardVideoAd is null");
            sendEvent("error");
            finish();
            return;
        }

        ttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            public void onAdClose() {
                ChocolateLogger.i(TAG, "onAdClose");
                PangleRewardedAdActivity.notifyEvent(PangleRewardedAdActivity.this,"destroyed");
                finish();
            }

            public void onAdShow() {
                ChocolateLogger.i(TAG, "onAdShow");
                PangleRewardedAdActivity.notifyEvent(PangleRewardedAdActivity.this,"impression");
            }

            public void onAdVideoBarClick() {
                ChocolateLogger.i(TAG, "onAdVideoBarClick");
            }

            public void onVideoComplete() {
                // For example, if the video completes first, compareAndSet flips the flag and
                // "completed" is sent. A later onRewardVerify then finds the flag true and sends
                // nothing.
                if (getRewardGranted(PangleRewardedAdActivity.this).compareAndSet(false, true)) {
                    ChocolateLogger.i(TAG, "onVideoComplete");
                    PangleRewardedAdActivity.notifyEvent(PangleRewardedAdActivity.this, "completed");
                }
            }

            public void onVideoError() {
                ChocolateLogger.i(TAG, "onVideoError");
                PangleRewardedAdActivity.notifyEvent(PangleRewardedAdActivity.this, "videoError");
                finish();
            }

            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                if (getRewardGranted(PangleRewardedAdActivity.this).compareAndSet(false, true)) {
                    ChocolateLogger.i(TAG, "onRewardVerify");
                    PangleRewardedAdActivity.notifyEvent(PangleRewardedAdActivity.this, "completed");
                }
            }

            public void onSkippedVideo() {
                ChocolateLogger.i(TAG, "onSkippedVideo");
            }
        });

        // The ad is removed from the cache only after show is called, using the same three keys as
        // the lookup.
        ttRewardVideoAd.showRewardVideoAd(this);
        Cache.removeAdObject(partnerName, "rewardvideo", placement);
    }

    public static AtomicBoolean getRewardGranted(PangleRewardedAdActivity elvizaActivity) {
        return elvizaActivity.rewardGranted;
    }

    /**
     * The action string and the extra key must match the ones the rewarded helper registers for
     * and reads; otherwise its receiver ignores these events.
     */
    private void sendEvent(String event) {
        Intent intent = new Intent("com.elviza.android.ads.pangle.PangleEvent");
        intent.putExtra("pangle_event_name", event);
        sendLocalBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // do nothing.
    }
}
