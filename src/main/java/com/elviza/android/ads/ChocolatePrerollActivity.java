/*
 * Hosts an LVDOPreRollAd as its whole content and acts as that ad's listener, turning each
 * callback into an event string on the SDK's broadcast bus. The ad request and placement arrive as
 * Intent extras, and since the request is deserialized there, its transient location is null. The
 * activity ends itself on completion or failure and destroys the ad view when it is destroyed.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Plays a full-screen preroll: loads one for the ad request and placement in its extras, shows it
 * when loaded and reports Load (shown), Click, ShownError, Close (completed) and Fail through the
 * SDK's local broadcast, as ChocolateAdActivity does.
 */
public class ChocolatePrerollActivity extends Activity implements PrerollAdListener {

    private LVDOPreRollAd ad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = new LVDOPreRollAd(this);
        setContentView(ad);
        // The size is fixed at PREROLL_320_480, and this activity is the listener, so every ad
        // event comes back here.
        ad.loadAd((AdRequest) getIntent().getSerializableExtra(LVDOConstants.EXTRA_CHOCOLATE_AD_REQUEST),
                AdSize.PREROLL_320_480, getIntent().getStringExtra(LVDOConstants.EXTRA_CHOCOLATE_AD_PLACEMENT), this);
    }

    @Override
    public void onDestroy() {
        // The ad view is torn down before the activity's own teardown runs.
        ad.destroyView();
        super.onDestroy();
    }

    private void sendBroadcastEvent(String event) {
        Intent broadcastIntent = new Intent(LVDOConstants.CHOCOLATE_BROADCAST_ACTION);
        broadcastIntent.putExtra(LVDOAdUtil.localBroadcastMessage, event);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onPrerollAdLoaded(View adView, String placement) {
        // Shows as soon as loading succeeds; the Load event waits for the shown callback.
        ad.showAd();
    }

    @Override
    public void onPrerollAdShown(View adView, String placement) {
        sendBroadcastEvent("Load");
    }

    @Override
    public void onPrerollAdClicked(View adView, String placement) {
        sendBroadcastEvent("Click");
    }

    @Override
    public void onPrerollAdShownError(View adView, String placement) {
        sendBroadcastEvent("ShownError");
    }

    @Override
    public void onPrerollAdCompleted(View adView, String placement) {
        // The event is queued on the bus before finish(), and delivery happens later on the main
        // thread.
        sendBroadcastEvent("Close");
        finish();
    }

    @Override
    public void onPrerollAdFailed(View adView, String placement, int errorCode) {
        // A failed load also ends the activity, since nothing will be shown.
        sendBroadcastEvent("Fail");
        finish();
    }
}
