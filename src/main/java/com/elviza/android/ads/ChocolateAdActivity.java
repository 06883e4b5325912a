/*
 * Full-screen activity that plays one interstitial or rewarded video ad, either as a VPAID player
 * fed a string or as a VAST player fed a parsed VAST object, both taken from the launching intent.
 * Player callbacks become the local broadcast events "Load", "Click", "Fail" and "Close", sent
 * with the CHOCOLATE_BROADCAST_ACTION action; "Fail" and "Close" also finish the activity. Pause,
 * resume and destroy are forwarded to whichever player was created. For rewarded VPAID ads the
 * back key does nothing until an 11-second countdown sets timerFinished.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class ChocolateAdActivity extends Activity implements VPAIDPlayer.VPAIDAdStateListener {
    private static final String TAG = "ChocolateAdActivity";
    /**
     * 11 seconds in milliseconds; only the VPAID path starts a countdown with it.
     */
    public static final int DEADSCREEN_TIMEOUT = 11 * 1000;

    private VPAIDPlayer vpaidPlayer;
    private VASTPlayer vastPlayer;
    private String vpaidData;
    private VASTXmlParser vastData;
    private String placement;
    /**
     * Read from the intent. It turns off skipping on the VPAID player and selects the
     * "rewardvideo" type for the VAST player.
     */
    private boolean rewarded;
    /**
     * Lets onResume ignore the resume that follows onCreate, since playback has already started
     * there.
     */
    private boolean firstResumeDone = false;
    /**
     * Set only by the countdown's onFinish.
     */
    private boolean timerFinished;

    private void sendBroadcastEvent(String event) {
        Intent broadcastIntent = new Intent(LVDOConstants.CHOCOLATE_BROADCAST_ACTION);
        broadcastIntent.putExtra(LVDOAdUtil.localBroadcastMessage, event);
        // LocalBroadcastManager keeps the event inside this app's process. Receivers register for
        // this action and read the event name from the localBroadcastMessage extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onBackPressed() {
        // Non-rewarded ads close on back at once, and rewarded ones only after timerFinished. The
        // VAST path starts no countdown, so a rewarded VAST ad ignores back and closes through the
        // player's dismiss callback.
        if (!rewarded || timerFinished) {
            super.onBackPressed();
            finishWithEvent("Close");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The hide-navigation flags set in onCreate are applied again after each configuration
        // change.
        super.onConfigurationChanged(newConfig);
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists only from API 19 (KitKat), so older versions get
        // only the hide-navigation flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChocolateLogger.i(TAG, "  onCreate  (loading ad)");

        // Window features must be requested before setContentView, which the setup methods below
        // call.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        placement = getIntent().getStringExtra(LVDOConstants.EXTRA_CHOCOLATE_AD_PLACEMENT);
        rewarded = getIntent().getBooleanExtra(LVDOConstants.EXTRA_AD_REWARD, false);

        boolean vpaid = getIntent().getBooleanExtra(LVDOConstants.EXTRA_IS_VPAID, false);

        // EXTRA_VAST_DATA holds a String for VPAID and a Parcelable VASTXmlParser otherwise, so
        // the flag decides how it is read.
        if (vpaid) {
            vpaidData = getIntent().getStringExtra(LVDOConstants.EXTRA_VAST_DATA);
        } else {
            vastData = getIntent().getParcelableExtra(LVDOConstants.EXTRA_VAST_DATA);
        }

        if (vpaid) {
            setupVpaidAd();
            // The countdown returns at once unless the ad is rewarded.
            startCountdown();
        } else {
            setupVastAd();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ChocolateLogger.i(TAG, "  onDestroy");
        // Only one of the two players is created per activity, so at most one branch does work.
        if (vastPlayer != null) {
            vastPlayer.cleanup();
        } else if (vpaidPlayer != null) {
            vpaidPlayer.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ChocolateLogger.i(TAG, "  onPause");
        if (vastPlayer != null) {
            vastPlayer.pausePlayback();
        } else if (vpaidPlayer != null) {
            vpaidPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ChocolateLogger.i(TAG, "  onResume");

        // The first resume follows onCreate, where playback was just started. Only later resumes,
        // after an onPause, restart the player.
        if (!firstResumeDone) {
            firstResumeDone = true;
        } else {
            if (vpaidPlayer != null) {
                vpaidPlayer.resume();
            } else if (vastPlayer != null) {
                vastPlayer.resumePlayback();
            }
        }
    }

    @Override
    public void onVPAIDAdStateChanged(VPAIDPlayerConfig.VPAIDAdState adState) {
        ChocolateLogger.d(TAG, "onVPAIDAdStateChanged. adState: " + adState.name());
        // Any state other than in-progress or error closes the activity and reports "Close".
        switch (adState) {
            case ad_session_in_progress:
                if (VPAIDPlayerConfig.autoPlayEnabled) {
                    // Once the ad is running, this releases the landscape lock set in
                    // setupVpaidAd.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
                sendBroadcastEvent("Load");
                break;
            case error:
                finishWithEvent("Fail");
                break;
            default:
                finishWithEvent("Close");
                break;
        }
    }

    private void finishWithEvent(String event) {
        // The event goes out before finish. overridePendingTransition(0, 0) removes the exit
        // animation.
        sendBroadcastEvent(event);
        finish();
        overridePendingTransition(0, 0);
    }

    private void postEventOnUiThread(final String event) {
        // Activity.runOnUiThread runs the action at once when already on the UI thread, as in the
        // catch of setupVastAd, and posts it otherwise.
        runOnUiThread(new Runnable() {
            public void run() {
                finishWithEvent(event);
            }
        });
    }

    private void setupVpaidAd() {
        if (VPAIDPlayerConfig.autoPlayEnabled) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        vpaidPlayer = new VPAIDPlayer(this);
        setContentView(vpaidPlayer);
        // Listeners are attached before loadAd and start, so the state changes these calls trigger
        // reach onVPAIDAdStateChanged. Taps on the ad broadcast "Click".
        vpaidPlayer.setListeners(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                broadcastEvent(ChocolateAdActivity.this, "Click");
            }
        });
        // Rewarded ads cannot be skipped; player controls are disabled and sound is on.
        vpaidPlayer.setSkippable(!this.rewarded);
        vpaidPlayer.setControlsEnabled(false);
        vpaidPlayer.setMuted(false);
        vpaidPlayer.loadAd(vpaidData);
        vpaidPlayer.start();
    }

    private void startCountdown() {
        // Rewarded ads can only be closed with back once the timeout has passed
        if (!rewarded) {
            return;
        }
        // Ticks every second without doing anything; only onFinish matters, after
        // DEADSCREEN_TIMEOUT.
        new CountDownTimer(DEADSCREEN_TIMEOUT, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                setTimerFinished(ChocolateAdActivity.this, true);
            }
        }.start();
    }

    private void setupVastAd() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(params);
        layout.setBackgroundColor(Color.BLACK);
        setContentView(layout);

        ChocolateFullScreenAdListener listener = new ChocolateFullScreenAdListener() {
            // Nothing happens on load; "Load" is broadcast when the ad is shown.
            @Override
            public void onInterstitialLoaded(final ChocolateFullScreenAd fullScreenAd) {
            }

            @Override
            public void onInterstitialFailed(final ChocolateFullScreenAd fullScreenAd, int error) {
                finishWithEvent("Fail");
            }

            @Override
            public void onInterstitialShown(final ChocolateFullScreenAd fullScreenAd) {
                broadcastEvent(ChocolateAdActivity.this, "Load");
            }

            @Override
            public void onInterstitialClicked(ChocolateFullScreenAd fullScreenAd) {
                broadcastEvent(ChocolateAdActivity.this, "Click");
            }

            @Override
            public void onInterstitialDismissed(final ChocolateFullScreenAd fullScreenAd) {
                finishWithEvent("Close");
            }
        };

        // The player type string follows the rewarded flag, and the placement from the intent is
        // passed through.
        vastPlayer = new VASTPlayer(this, vastData, rewarded ? "rewardvideo" : "interstitial", AdSize.PREROLL_320_480, placement);
        layout.addView(vastPlayer);

        try {
            vastPlayer.setFullScreenListener(listener);
            vastPlayer.playVastVideoAd(0);
        } catch (Throwable t) {
            // Any throwable from listener setup or playback start ends the activity with "Fail".
            ChocolateLogger.e(TAG, "loadVASTAd failed", t);
            postEventOnUiThread("Fail");
        }
    }

    /**
     * These static relays let the anonymous listeners and the timer reach the private members of a
     * given activity.
     */
    public static void broadcastEvent(ChocolateAdActivity a, String event) {
        a.sendBroadcastEvent(event);
    }

    public static void finishWithEvent(ChocolateAdActivity a, String event) {
        a.finishWithEvent(event);
    }

    /**
     * Returns its argument unchanged.
     */
    public static boolean setTimerFinished(ChocolateAdActivity a, boolean finished) {
        a.timerFinished = finished;
        return finished;
    }
}
