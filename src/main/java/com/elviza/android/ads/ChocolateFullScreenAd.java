/*
 * Shows a full-screen interstitial or rewarded ad by handing a parsed VAST or VPAID ad to
 * ChocolateAdActivity and turning that activity's local broadcasts into listener calls.
 * onVastLoaded stores the parser and marks the ad ready. show then registers the receiver,
 * launches the activity and suppresses the transition animation. The receiver maps "Load",
 * "Click", "Close" and "Fail" to listener methods on the UI thread and unregisters after "Close"
 * or "Fail"; destroyView also unregisters it. setListener has to be called before onVastLoaded,
 * which calls the listener without a null check.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class ChocolateFullScreenAd implements ChocolatePlatformAd {

    private static final String TAG = "ChocFullScreen";
    private Context context;
    /**
     * Set only by onVastLoaded; showVastAd refuses to launch while it is false.
     */
    private boolean ready;
    private ChocolateFullScreenAdListener listener;
    /**
     * Sent to the activity as the reward extra.
     */
    private boolean rewardEnabled;
    private VASTXmlParser vastParser;

    public ChocolateFullScreenAd(Context context, boolean rewarded, String placement) {
        this.context = context;
        this.rewardEnabled = rewarded;
        this.placement = placement;
    }

    @Override
    public void destroyView() {
        unregisterReceiver();
    }

    @Override
    public String getWinningPartnerName() {
        return LVDOConstants.PARTNER.CHOCOLATE.toString();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    /**
     * Does nothing until a parser has arrived; showVastAd checks ready again before launching.
     */
    public void show() {
        if (vastParser != null) {
            showVastAd();
        }
    }

    /**
     * Skips the call when either the receiver or the context is null. If unregistering throws, the
     * receiver reference is dropped so later calls skip it.
     */
    private void unregisterReceiver() {
        ChocolateLogger.d(TAG, "unregisterReceiver()");
        if (receiver != null && context != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "IllegalArgumentException : " + e);
                receiver = null;
            }
        }
    }

    /**
     * onReceive hops to the UI thread before reading the message extra. Unregistering after
     * "Close" or "Fail" ends event delivery for that showing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (ChocolateFullScreenAd.this.context != null) {
                ChocolateLogger.d(TAG, "onReceive ");
                LVDOAdUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        String message = intent.getStringExtra(LVDOAdUtil.localBroadcastMessage);
                        ChocolateLogger.i(TAG, "Interstitial Ad message..." + message);
                        callEvent(message);
                        if (message.equals("Close") ||
                                message.equals("Fail")) {
                            unregisterReceiver();
                        }
                    }
                });
            } else {
                ChocolateLogger.d(TAG, "Context is null");
            }
        }

        // Messages other than the four known ones are ignored. "Fail" is always reported with code
        // 3.
        private void callEvent(String message) {
            ChocolateLogger.d(TAG, "callEvent() " + message);
            if (listener != null) {
                switch (message) {
                    case "Load":
                        listener.onInterstitialShown(ChocolateFullScreenAd.this);
                        break;
                    case "Click":
                        listener.onInterstitialClicked(ChocolateFullScreenAd.this);
                        break;

                    case "Close":
                        listener.onInterstitialDismissed(ChocolateFullScreenAd.this);
                        break;
                    case "Fail":
                        listener.onInterstitialFailed(ChocolateFullScreenAd.this, 3);
                        break;
                }
            }
        }
    };

    /**
     * Called once the fetch has produced a parser; the listener is told at once that the ad is
     * loaded.
     */
    public void onVastLoaded(VASTXmlParser parser) {
        vastParser = parser;
        ready = true;
        listener.onInterstitialLoaded(this);
    }

    public void setListener(ChocolateFullScreenAdListener listener) {
        this.listener = listener;
    }

    private void showVastAd() {

        try {
            ChocolateLogger.d(TAG, "showVastAd() isReady: " + isReady());
            if (!isReady()) {
                ChocolateLogger.i(TAG, "Interstitial Ad is not ready to show...");
                return;
            }

            ChocolateLogger.i(TAG, "Interstitial Ad is ready to show...");
            // The receiver is registered before startActivity, so broadcasts sent by the activity
            // are caught by this object.
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(
                            receiver,
                            new IntentFilter(LVDOConstants.CHOCOLATE_BROADCAST_ACTION));

            Intent adIntent = new Intent(context, ChocolateAdActivity.class);
            // VPAID sends only the vpaidData string, while VAST sends the parser object itself as
            // the extra; the flag tells the activity which one it is reading.
            if (vastParser.isVpaid) {
                adIntent.putExtra(LVDOConstants.EXTRA_VAST_DATA, vastParser.vpaidData);
                adIntent.putExtra(LVDOConstants.EXTRA_IS_VPAID, true);
            } else {
                adIntent.putExtra(LVDOConstants.EXTRA_VAST_DATA, vastParser);
                adIntent.putExtra(LVDOConstants.EXTRA_IS_VPAID, false);
            }
            adIntent.putExtra(LVDOConstants.EXTRA_AD_REWARD, rewardEnabled);
            if (placement != null) {
                adIntent.putExtra(LVDOConstants.EXTRA_CHOCOLATE_AD_PLACEMENT, placement);
            }
            context.startActivity(adIntent);

        } catch (ActivityNotFoundException e) {
            // If the activity cannot be found, the method returns early and the transition
            // override below is skipped.
            ChocolateLogger.e(TAG, "ActivityNotFoundException : " + e);
            return;
        }

        try {
            // Only an Activity context can override the transition; any other context keeps the
            // default animation.
            if (context instanceof Activity) {
                // To remove animation.
                ((Activity) context).overridePendingTransition(0, 0);
            }
        } catch (Exception e) {
            // ignored
        }

    }

    /**
     * Set in the constructor and sent to the activity only when it is not null.
     */
    private String placement;
}
