/*
 * Shows a banner that fetches a VAST or VPAID ad through ChocolateAdFetcherTask in load and then
 * puts the matching player in as its only child. The fetch callback sets ready and vpaid and
 * stores either adData or vastParser, and onAttachedToWindow reads these to choose startVpaid or
 * playVast. Playback starts only from onAttachedToWindow, so an ad that finishes loading while the
 * view is already attached waits for the next attachment. Scroll and window-focus events measure
 * how much of the view is on screen and pause or resume the active player around a 50 percent
 * threshold. Player callbacks go through internalListener, which forwards them to the caller's
 * listener and clears ready on failure or close.
 */
package com.elviza.android.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

@SuppressLint({"NewApi", "ViewConstructor"})
class ChocolateBannerAd extends RelativeLayout implements ChocolatePlatformAd, ViewTreeObserver.OnScrollChangedListener, VPAIDPlayer.VPAIDAdStateListener {

    private static final String TAG = "ChocolateNativeAd";

    private String placement;
    private ChocoalteNativeAdListener listener;
    // Set true by the fetch callback and cleared by destroyView and by internalListener on failure
    // or close; it gates VAST playback and the pause and resume calls made from scroll events.
    private boolean ready;
    // Picks the VPAID path over the VAST path in attach, pause, resume and stop; it is set from
    // the parsed response.
    private boolean vpaid;
    private String adData;
    private ChocolateAdFetcherTask fetcherTask;
    // Separates the first VAST play, which starts at 0, from later attachments, which resume at
    // the old player's paused position.
    private boolean vastStarted;
    private VASTPlayer vastPlayer;
    private VASTXmlParser vastParser;
    private VPAIDPlayer vpaidPlayer;
    private AdSize adSize;
    // Keeps trackScroll to one registration; onDetachedFromWindow clears it so the next layout
    // registers again.
    private boolean scrollListenerAdded;

    public ChocolateBannerAd(Context context, AdSize adSize, String placement) {
        super(context);

        this.placement = placement;
        this.adSize = adSize;

        // The layout listener is added here because the scroll parent is only reachable once the
        // view sits in a hierarchy; trackScroll registers with it at most once per attachment.
        initLayout();
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                trackScroll(v);
            }
        });
    }

    // Needs ready in both branches. The first call sets vastStarted and plays from 0. A later call
    // builds a new player at the previous player's paused position, so a view paused at position p
    // and then reattached continues from p.
    private void playVast() {
        if (ready && !vastStarted) {
            ChocolateLogger.d(TAG, "playVASTAd; calling playVastAdFromPosition");
            vastStarted = true;
            playVastAt(0);
        } else if (ready && vastPlayer != null) {
            ChocolateLogger.d(TAG, "playVASTAd; resuming");
            playVastAt(vastPlayer.getPausedPosition());
        }
    }

    // Builds a new VPAIDPlayer from adData on every attachment, inline rather than full screen and
    // pausing in the background, then replaces any existing children with it. This view receives
    // its state changes, and clicks are routed through internalListener to the caller.
    private void startVpaid() {

            vpaidPlayer = new VPAIDPlayer(getContext());
            vpaidPlayer.setListeners(this, new View.OnClickListener(){

                public void onClick(View view) {
                    internalListener.onBannerAdClicked(ChocolateBannerAd.this);
                }
            });
            vpaidPlayer.setInstallListener(false);
            vpaidPlayer.setPauseWhenBackground(true);
            vpaidPlayer.setFullScreen(false);
            vpaidPlayer.setAdData(this.adData);
            removeAllViews();
            addView(vpaidPlayer);
            vpaidPlayer.start();

    }

    // VPAID resumes only while its session is in progress. VAST resumes whenever a player exists.
    // Any exception is logged and not rethrown, so scroll and focus handlers never fail because of
    // it.
    void resumeVideo() {
        try {
            if (vpaid) {
                if (vpaidPlayer != null) {
                    if (vpaidPlayer.getAdState() == VPAIDPlayerConfig.VPAIDAdState.ad_session_in_progress) {
                        vpaidPlayer.resume();
                    }
                }
            } else {
                if (vastPlayer != null) {
                    vastPlayer.resumePlayback();
                }
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "resumeActiveVideo", e);
        }
    }


    // Fills the parent's width, takes its height from the player it holds, and uses a white
    // background behind it.
    private void initLayout() {
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public void destroyView() {
        ChocolateLogger.d(TAG, "destroyView");
        // Clearing ready first means scroll and focus handlers stop pausing or resuming, and a
        // later attachment will not start VAST playback.
        this.ready = false;
        try {
            if (vpaidPlayer != null) {
                vpaidPlayer.destroy();
            }
            if (vastPlayer != null) {
                vastPlayer.cleanup();
            }

        } catch (Exception e) {
            ChocolateLogger.e(TAG, "destroyView", e);
        }
    }

    @Override
    public String getWinningPartnerName() {
        return LVDOConstants.PARTNER.CHOCOLATE.toString();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void onAttachedToWindow() {
        ChocolateLogger.d(TAG, "onAttachedToWindow (top level) this: " + this);
        super.onAttachedToWindow();
        // A Throwable while building a player is reported to the caller as failure code 3. This
        // goes straight to the caller's listener, not through internalListener, so ready and any
        // child views stay as they are.
        try {
            if (vpaid) {
                startVpaid();
            } else {
                playVast();
            }
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "onAttachedToWindow (top level) FAILED: " + e);
            if (listener != null) {
                listener.onBannerAdFailed(this, 3);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        ChocolateLogger.d(TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        // Cancels any fetch that load started for this view.
        if (fetcherTask != null) {
            fetcherTask.cancel(true);
        }
        // The scroll listener leaves the window's observer; the next layout adds it again.
        getViewTreeObserver().removeOnScrollChangedListener(this);
        scrollListenerAdded = false;
    }

    @Override
    public void onScrollChanged() {

        try {
            // The share is measured against the view returned by LVDOAdUtil.getViewParent.
            float percent = LVDOAdUtil.getViewDisplayPercentage(
                    this, LVDOAdUtil.getViewParent(this));

            // The threshold is strict: a view exactly 50 percent on screen gets paused, and one at
            // 51 percent is resumed.
            if (isShown() && percent > 50) {
                if (ready) {
                    resumeVideo();
                }
            } else {
                if (ready) {
                    pauseVideo();
                }
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "Exception in Scrolling : " + e);
        }
    }

    @Override
    public void onVPAIDAdStateChanged(VPAIDPlayerConfig.VPAIDAdState adState) {
        ChocolateLogger.d(TAG, "onVPAIDAdStateChanged. adState: " + adState.name());
        // Error, cancelled and completed all end the ad as a close, which also clears ready; every
        // other state is ignored.
        switch (adState) {
            case error:
            case cancelled:
            case completed:
                this.internalListener.onBannerAdClosed(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        ChocolateLogger.d(TAG, "onWindowFocusChanged..." + hasWindowFocus);
        // On regaining focus, the ad resumes only when it is ready, a root view exists, the view
        // is shown and more than 50 percent of it is displayed. On losing focus it pauses whether
        // or not it is ready.
        if (hasWindowFocus) {
            View rootView = LVDOAdUtil.getViewParent(this);

            if (ready && rootView != null && isShown()) {
                float percentage = LVDOAdUtil.getViewDisplayPercentage(this, rootView);
                if (percentage > 50) {
                    ChocolateLogger.d(TAG, "onWindowFocusChanged more than 50%; should resume");
                    resumeVideo();
                }
            }
        } else {
            if (hasWindowFocus == false) {
                ChocolateLogger.d(TAG, "onWindowFocusChanged; lost focus, should pause");
                pauseVideo();
            }
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    // The mirror of resumeVideo, with guards: VPAID pauses only while its session is in progress,
    // and VAST only while its video is playing. Exceptions are logged and swallowed.
    private void pauseVideo() {
        try {
            if (vpaid) {
                if (vpaidPlayer != null) {
                    if (vpaidPlayer.getAdState() == VPAIDPlayerConfig.VPAIDAdState.ad_session_in_progress) {
                        vpaidPlayer.pause();
                    }
                }
            } else {
                if (vastPlayer != null) {
                    if (vastPlayer.isVideoPlaying()) {
                        vastPlayer.pausePlayback();
                    }
                }
            }

        } catch (Exception e) {
            ChocolateLogger.e(TAG, "pauseActiveVideo", e);
        }
    }

    // A VPAID player takes precedence; otherwise the VAST player is cleaned up rather than paused.
    public void stop() {
        if (vpaidPlayer != null) {
            vpaidPlayer.stop();
        } else if (vastPlayer != null) {
            vastPlayer.cleanup();
        }
    }

    // Unlike pauseVideo, this pauses without checking the session state or whether the video is
    // playing.
    public void pause() {
        if (vpaidPlayer != null) {
            vpaidPlayer.pause();
        } else if (vastPlayer != null) {
            vastPlayer.pausePlayback();
        }
    }

    // Sits between the players and the caller's listener. onBannerAdLoaded does nothing here
    // because load reports loading itself from the fetcher callback.
    private ChocoalteNativeAdListener internalListener = new ChocoalteNativeAdListener() {

        @Override
        public void onBannerAdFailed(View v, int errorcode) {
            try {
                // Children are removed before the caller hears of the failure, and ready is
                // cleared last.
                ChocolateBannerAd.this.removeAllViews();
            } catch (Throwable t) {
                ChocolateLogger.e(TAG, "onBannerLoadAdFailed", t);
            }

            if (listener != null)
                listener.onBannerAdFailed(v, errorcode);
            ready = false;
        }

        @Override
        public void onBannerAdLoaded(View v) {
        }

        @Override
        public void onBannerAdClicked(View v) {
            if (listener != null) {
                listener.onBannerAdClicked(v);
            }
        }

        @Override
        public void onBannerAdClosed(View v) {
            if (listener != null) {
                listener.onBannerAdClosed(v);
            }
            ready = false;
        }
    };

    // Registers on the observer of the view that LVDOAdUtil.getViewParent returns. If there is no
    // such view yet, nothing is set and a later layout pass tries again.
    private void trackScroll(View v) {
        if (v != null) {
            View parent = LVDOAdUtil.getViewParent(v);
            if (parent != null) {
                if (!scrollListenerAdded) {
                    scrollListenerAdded = true;
                    parent.getViewTreeObserver().addOnScrollChangedListener(this);
                    ChocolateLogger.d(TAG, "added scroll changed wrappedBannerAdListener");
                }
            }
        }

    }

    // Stores the caller's listener, then starts a "banner" fetch whose callbacks report directly
    // to that listener.
    public void load(String adUrl, final ChocoalteNativeAdListener listener, final CPMBidderListener cpmBidderListener) {
        this.listener = listener;
        fetcherTask = new ChocolateAdFetcherTask(getContext(), "banner", new ChocolateAdFetcherTask.VastXmlParserListener() {
            @Override
            public void onComplete(VASTXmlParser vastParser) {
                ready = true;
                vpaid = vastParser.isVpaid;
                if (vpaid) {
                    adData = vastParser.vpaidData;
                } else {
                    ChocolateBannerAd.this.vastParser = vastParser;
                }
                // Priority and CPM reach the bidder before the loaded callback, so both are
                // already updated when the caller is told the ad is loaded.
                cpmBidderListener.onPriorityLevelUpdated(vastParser.getPriorityLevel());
                cpmBidderListener.onPriceCPMUpdated(vastParser.getPriceCPM());
                ChocolateBannerAd.this.listener.onBannerAdLoaded(ChocolateBannerAd.this);
            }

            @Override
            public void onFailed(int errorCode) {
                // A failed fetch is forwarded as it is; ready keeps its previous value.
                ChocolateBannerAd.this.listener.onBannerAdFailed(ChocolateBannerAd.this, errorCode);
            }
        });
        // When test ads are enabled, the fixed "test vast 4" id replaces the caller's
        // ad unit id.
        fetcherTask.load(ChocolateInternal.testAdsEnabled ? ChocolateMediator.TEST_VAST_4_TAG : adUrl);
    }

    // Clears the old player's children, then builds a new VASTPlayer from the stored parser, size
    // and placement. It wires this view and internalListener as its listeners, swaps it in as the
    // only child and starts playback at the given position.
    private void playVastAt(long time) {
        if (vastPlayer != null) {
            vastPlayer.removeAllViews();
        }
        ChocolateLogger.d(TAG, "playVastAdFromPosition");
        vastPlayer = new VASTPlayer(this.getContext(), vastParser, "banner", adSize, placement);
        vastPlayer.setBannerAdListener(this);
        vastPlayer.setNativeAdListener(internalListener);
        removeAllViews();
        addView(vastPlayer);
        vastPlayer.playVastVideoAd(time);
    }
}
