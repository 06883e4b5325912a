/*
 * Launches the rewarded activity and turns its broadcast events back into calls on the mediator's
 * rewarded video listener. launchRewardedActivity registers the receiver before starting the
 * activity, so events sent early in onCreate, such as "error", are not missed. The events
 * "destroyed", "error", "no_cache_error" and "videoError" unregister the receiver before notifying
 * the listener. "impression" and "completed" leave it registered. "clicked" and unknown names do
 * nothing.
 */
package com.elviza.android.ads.pangle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elviza.android.ads.ChocolateLogger;

class PangleRewardedHelper {

    private static final String TAG = "PangleMediatorRH";

    private final PangleMediator mediator;

    /**
     * The two failure events both report code 3 and differ only in their text tag, while a
     * playback error is reported as a shown error with code 6. A broadcast with no event name is
     * logged and dropped.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventName = intent.getStringExtra("pangle_event_name");
            if(eventName == null) {
                ChocolateLogger.e(TAG, "onReceive.  eventName is null.");
                return;
            }

            switch(eventName) {
                case "impression":
                    mediator.mMediationRewardVideoListener.onRewardedVideoShown(mediator, null);
                    break;
                case "destroyed":
                    // Unregistering ends this helper's event stream for the current show, and a
                    // later launch registers it again.
                    mediator.unregisterAdReceiver(eventReceiver);
                    mediator.mMediationRewardVideoListener.onRewardedVideoDismissed(mediator, null);
                    break;
                case "completed":
                    mediator.mMediationRewardVideoListener.onRewardedVideoCompleted(mediator, null);
                    break;
                case "clicked":
                    break;
                case "error":
                    mediator.unregisterAdReceiver(eventReceiver);
                    mediator.mMediationRewardVideoListener.onRewardedVideoFailed(mediator, null, 3,"un");
                    break;
                case "no_cache_error":
                    mediator.unregisterAdReceiver(eventReceiver);
                    mediator.mMediationRewardVideoListener.onRewardedVideoFailed(mediator, null, 3,"nc");
                    break;
                case "videoError":
                    mediator.unregisterAdReceiver(eventReceiver);
                    mediator.mMediationRewardVideoListener.onRewardedVideoShownError(mediator, null, 6);
                    break;
            }
        }
    };

    public PangleRewardedHelper(PangleMediator mediator) {
        this.mediator = mediator;
    }

    public static PangleMediator getMediator(PangleRewardedHelper helper) {
        return helper.mediator;
    }

    public static BroadcastReceiver getEventReceiver(PangleRewardedHelper helper) {
        return helper.eventReceiver;
    }

    public void launchRewardedActivity() {

        // The filter action must match the one the activity puts on its intents.
        mediator.registerAdReceiver(eventReceiver, new IntentFilter("com.elviza.android.ads.pangle.PangleEvent"));
        Intent intent = new Intent(mediator.mContext, PangleRewardedAdActivity.class);
        intent.putExtra("partner_name", mediator.mPartner.getPartnerName());

        // The placement extra is added only when getPlacement() is non-null. It is the same
        // value the activity passes to the cache lookup, so the two must agree.
        if(mediator.getPlacement() != null) {
            intent.putExtra("placement", mediator.getPlacement());
        }

        // The partner name sent here must match the one under which the ad was cached, because the
        // activity looks it up with this key and "rewardvideo".
        mediator.mContext.startActivity(intent);
    }
}
