/*
 * Runs a Pangle interstitial for a PangleMediator. start registers a broadcast receiver through
 * the mediator and then launches PangleInterstitialAdActivity with the partner name and, when
 * present, the placement. The receiver turns each event name broadcast by that activity into a
 * call on the mediator's interstitial listener. It unregisters itself on destroyed, error and
 * no_cache_error.
 */
package com.elviza.android.ads.pangle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elviza.android.ads.ChocolateLogger;

//Dedicated to handling the Pangle Interstitial Ads
class PangleInterstitialHelper {

    private static final String TAG = "PangleMediatorIH";
    private final PangleMediator mediator;

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String eventName = intent.getStringExtra("pangle_event_name");

            if (eventName == null) {
                ChocolateLogger.e(TAG, "onReceive.  eventName is null.");
                return;
            }

            // Names map to codes 0 to 5; an unknown name keeps -1, which matches no case below and
            // is ignored.
            int eventType = -1;
            switch (eventName) {
                case "destroyed":
                    eventType = 2;
                    break;
                case "clicked":
                    eventType = 0;
                    break;
                case "impression":
                    eventType = 5;
                    break;
                case "completed":
                    eventType = 1;
                    break;
                case "error":
                    eventType = 3;
                    break;
                case "no_cache_error":
                    eventType = 4;
                    break;
            }

            switch (eventType) {
                case 0:
                    mediator.mInterstitialListener.onInterstitialClicked(mediator, null);
                    break;
                // completed is accepted but triggers no listener call.
                case 1: //EVENT TYPE completed
                    break;
                case 2: //EVENT TYPE destroyed
                    // Unregistering happens before the listener is notified, so after a terminal
                    // event this receiver gets no further broadcasts.
                    mediator.unregisterAdReceiver(eventReceiver);
                    mediator.mInterstitialListener.onInterstitialDismissed(mediator, null);
                    break;
                case 3: //EVENT TYPE error
                    mediator.unregisterAdReceiver(eventReceiver);
                    // Both failure kinds report code 3 and differ only in the message: "un" for a
                    // general error and "nc" for a missing cached ad.
                    mediator.mInterstitialListener.onInterstitialFailed(mediator, null, 3, "un");
                    break;
                case 4: //EVENT TYPE no cache error
                    mediator.unregisterAdReceiver(eventReceiver);
                    mediator.mInterstitialListener.onInterstitialFailed(mediator, null, 3, "nc");
                    break;
                case 5:  //EVENT TYPE impression
                    mediator.mInterstitialListener.onInterstitialShown(mediator, null);
                    break;
            }
        }
    };

    public PangleInterstitialHelper(PangleMediator mediator) {
        this.mediator = mediator;
    }

    // Shows the fullscreen ad activity.
    public void start() {
        // Registered before the activity starts, so an error broadcast sent from its onCreate
        // already has a receiver.
        mediator.registerAdReceiver(eventReceiver, new IntentFilter("com.elviza.android.ads.pangle.PangleEvent"));

        final Intent intent = new Intent(mediator.mContext, PangleInterstitialAdActivity.class);
        intent.putExtra("partner_name", mediator.mPartner.getPartnerName());
        // getPlacement is called twice; the extra is added only when the first call is not
        // null.
        if (mediator.getPlacement() != null) {
            intent.putExtra("placement", mediator.getPlacement());
        }
        // Launched from mediator.mContext, which may be the Application (the app-open ad's).
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mediator.mContext.startActivity(intent);
    }
}
