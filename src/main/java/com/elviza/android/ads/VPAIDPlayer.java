/*
 * Set up the player in this order: the setters, then setListeners, which hands the WebView and the
 * click listener to VPAIDPlayerUtils, then loadAd and start. Every command becomes a JavaScript
 * string that callPage runs at once or queues until the page signals it is ready. State names from
 * the page are moved onto the UI thread and passed through setAdState, which reports each change
 * once and reports nothing after the session leaves its first two states. start also arms a
 * timeout that turns a session still not started into error, and destroy disarms it.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a VPAID creative in a WebView on the asset page vpaid_player.html. The page calls back
 * through the "VPAIDBridge" JavaScript interface: onReady() once loaded, then
 * onAdStateChanged(name) with a VPAIDPlayerConfig.VPAIDAdState name. Calls made before the page is
 * ready wait for it.
 */
class VPAIDPlayer extends FrameLayout {

    public interface VPAIDAdStateListener {
        void onVPAIDAdStateChanged(VPAIDPlayerConfig.VPAIDAdState adState);
    }

    private final WebView webView;
    /**
     * Bound to the main looper, so startTimeout runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Commands sent before the page is ready; onReady replays them in call order and then clears
     * the list.
     */
    private final List<String> pendingCalls = new ArrayList<>();
    private boolean pageReady;
    private VPAIDAdStateListener listener;
    private VPAIDPlayerConfig.VPAIDAdState adState = VPAIDPlayerConfig.VPAIDAdState.ad_session_not_started;

    private boolean skippable;
    private boolean controlsEnabled;
    private boolean muted;
    /**
     * Taken from VPAIDPlayerConfig.autoPlayEnabled when the player is built; setAutoPlay overrides
     * it.
     */
    private boolean autoPlay = VPAIDPlayerConfig.autoPlayEnabled;
    private boolean looping;
    /**
     * Full screen unless setFullScreen(false) is called; every other option starts false.
     */
    private boolean fullScreen = true;
    private boolean pauseWhenBackground;

    // An ad that has not started within TIMEOUT_MS of start() fails.
    private final Runnable startTimeout = new Runnable() {
        @Override
        public void run() {
            // Acts only if no state change has arrived yet; once the session is in progress or has
            // ended, the timeout does nothing.
            if (adState == VPAIDPlayerConfig.VPAIDAdState.ad_session_not_started) {
                setAdState(VPAIDPlayerConfig.VPAIDAdState.error);
            }
        }
    };

    public VPAIDPlayer(Context context) {
        super(context);
        webView = new WebView(context);
        // JavascriptInterface methods run on a WebView background thread, so both methods hop to
        // the UI thread before touching fields or the WebView.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onReady() {
                LVDOAdUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pageReady = true;
                        // Replayed in the order they were queued, so a queued loadAd still runs
                        // before a queued startAd.
                        for (String call : pendingCalls) {
                            webView.evaluateJavascript(call, null);
                        }
                        pendingCalls.clear();
                    }
                });
            }

            @JavascriptInterface
            public void onAdStateChanged(final String state) {
                LVDOAdUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The page must send the constant's exact name, because valueOf matches
                        // case-sensitively.
                        setAdState(VPAIDPlayerConfig.VPAIDAdState.valueOf(state));
                    }
                });
            }
        }, "VPAIDBridge");
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the listeners and loads the player page.
     */
    public void setListeners(VPAIDAdStateListener stateListener, View.OnClickListener clickListener) {
        this.listener = stateListener;
        VPAIDPlayerUtils.configureWebView(webView, clickListener);
    }

    /**
     * Worked trace: from ad_session_not_started, ad_session_in_progress is reported; a second
     * ad_session_in_progress is dropped as unchanged; after error, every later state is dropped.
     */
    private void setAdState(VPAIDPlayerConfig.VPAIDAdState state) {
        // Once completed, cancelled or failed, the session reports nothing more.
        if (state == adState || (adState != VPAIDPlayerConfig.VPAIDAdState.ad_session_not_started
                && adState != VPAIDPlayerConfig.VPAIDAdState.ad_session_in_progress)) {
            return;
        }
        VPAIDPlayerUtils.logInfo("ad state: " + state);
        adState = state;
        if (listener != null) {
            listener.onVPAIDAdStateChanged(state);
        }
    }

    public VPAIDPlayerConfig.VPAIDAdState getAdState() {
        return adState;
    }

    private void callPage(String call) {
        if (pageReady) {
            // The null callback discards whatever the page function returns.
            webView.evaluateJavascript(call, null);
        } else {
            pendingCalls.add(call);
        }
    }

    /**
     * Loads the creative described by VASTXmlParser.vpaidData.
     */
    public void loadAd(String vpaidData) {
        // With autoPlay on, playback needs no tap. The options are read now and baked into the
        // call, so setters called after loadAd do not reach the page.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(!autoPlay);
        // vpaidData is inserted raw as the first argument, so it must already be a JavaScript
        // object literal, such as the JSON VASTXmlParser builds.
        callPage("loadAd(" + vpaidData + ", {skippable: " + skippable + ", controls: " + controlsEnabled
                + ", muted: " + muted + ", autoplay: " + autoPlay + ", loop: " + looping
                + ", fullscreen: " + fullScreen + "})");
    }

    /**
     * Alias of loadAd, just as startAd, pauseAd and resumeAd are aliases of start, pause and
     * resume.
     */
    public void setAdData(String vpaidData) {
        loadAd(vpaidData);
    }

    public void start() {
        callPage("startAd()");
        // The delay counts from this call, not from the page becoming ready, so a slow page load
        // uses up part of VPAIDPlayerConfig.TIMEOUT_MS.
        handler.postDelayed(startTimeout, VPAIDPlayerConfig.TIMEOUT_MS);
    }

    public void startAd() {
        start();
    }

    public void pause() {
        callPage("pauseAd()");
    }

    public void pauseAd() {
        pause();
    }

    public void resume() {
        callPage("resumeAd()");
    }

    public void resumeAd() {
        resume();
    }

    public void stop() {
        callPage("stopAd()");
    }

    public void destroy() {
        // Cancelling the timeout first stops it from changing state after the WebView is gone. The
        // player is not usable after this call.
        handler.removeCallbacks(startTimeout);
        webView.destroy();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only a running session with pauseWhenBackground on is paused when the window is hidden
        // and resumed when it is VISIBLE again; otherwise visibility changes are ignored.
        if (pauseWhenBackground && adState == VPAIDPlayerConfig.VPAIDAdState.ad_session_in_progress) {
            if (visibility == VISIBLE) {
                resume();
            } else {
                pause();
            }
        }
    }

    /**
     * These options take effect at the next loadAd, which reads them into its call.
     */
    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public void setControlsEnabled(boolean controlsEnabled) {
        this.controlsEnabled = controlsEnabled;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setPauseWhenBackground(boolean pauseWhenBackground) {
        this.pauseWhenBackground = pauseWhenBackground;
    }

    /**
     * The page has no listener of its own to install or leave out: the player's listeners are the
     * ones given to setListeners, so this setting changes nothing.
     */
    public void setInstallListener(boolean installListener) {
    }
}
