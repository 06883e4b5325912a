package com.elviza.android.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Full-screen host for a preroll started by InternalPreRollVideoAd for a full-screen size: it loads
 * the preroll for the request and placement in its extras in a window-sized slot, shows it, and
 * reports Load (shown), Click, ShownError, Fail and Close (completed) through the local broadcast.
 */
public class ChocolatePrerollActivity extends Activity {
    private static final String TAG = "ChocolatePrerollActivity";

    private PrerollAd prerollAd;

    private void sendBroadcastEvent(String event) {
        Intent broadcastIntent = new Intent("com.vdopia.ads.lw.CHOCOLATE_BROADCAST");
        broadcastIntent.putExtra(LVDOAdUtil.localBroadcastMessage, event);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void finishWithEvent(String event) {
        sendBroadcastEvent(event);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        setContentView(layout);

        // The request is Parcelable or Serializable; Bundle.get reads either.
        AdRequest adRequest = (AdRequest) getIntent().getExtras().get("extra_chocolate_ad_request");
        String placement = getIntent().getStringExtra("extra_chocolate_ad_placement");
        ChocolateLogger.i(TAG, "loading preroll for placement " + placement);

        prerollAd = new PrerollAd(this);
        prerollAd.loadAd(adRequest, AdSize.PREROLL_320_480, placement, new PrerollAdListener() {
            @Override
            public void onPrerollAdLoaded(View view, String id) {
                layout.addView(prerollAd.getAdView());
                prerollAd.showAd();
            }

            @Override
            public void onPrerollAdFailed(View view, String id, int errorCode) {
                finishWithEvent(LVDOAdUtil.failEvent);
            }

            @Override
            public void onPrerollAdShown(View view, String id) {
                sendBroadcastEvent(LVDOAdUtil.loadEvent);
            }

            @Override
            public void onPrerollAdShownError(View view, String id) {
                finishWithEvent(LVDOAdUtil.shownErrorEvent);
            }

            @Override
            public void onPrerollAdClicked(View view, String id) {
                sendBroadcastEvent(LVDOAdUtil.clickEvent);
            }

            @Override
            public void onPrerollAdCompleted(View view, String id) {
                finishWithEvent(LVDOAdUtil.closeEvent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithEvent(LVDOAdUtil.closeEvent);
    }

    @Override
    public void onPause() {
        super.onPause();
        prerollAd.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        prerollAd.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        prerollAd.destroyView();
    }
}
