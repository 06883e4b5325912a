/*
 * Plays one VAST video ad inside a FrameLayout, drawing the media URL, skip offset, trackers and
 * verification resources from a parsed VAST document. It also shows skip and mute overlays, fires
 * VAST tracker URLs and Open Measurement video events, and notifies the preroll, fullscreen and
 * native listeners. The constructor sizes the view, registers a system-settings volume observer
 * and normalises the skip offset. playVastVideoAd then opens the measurement session once and
 * builds the video view, and onPrepared adds the overlays and starts a 250 ms position poll. Once
 * playback passes 500 ms, the poll fires the impression and starts a 500 ms skip/quartile timer.
 * Completion, skip, error or detachment then tear everything down, and one-shot boolean flags keep
 * each tracked event from firing twice.
 */
package com.elviza.android.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iab.omid.library.chocolateplatform.adsession.AdEvents;
import com.iab.omid.library.chocolateplatform.adsession.AdSession;
import com.iab.omid.library.chocolateplatform.adsession.AdSessionConfiguration;
import com.iab.omid.library.chocolateplatform.adsession.AdSessionContext;
import com.iab.omid.library.chocolateplatform.adsession.Owner;
import com.iab.omid.library.chocolateplatform.adsession.Partner;
import com.iab.omid.library.chocolateplatform.adsession.video.PlayerState;
import com.iab.omid.library.chocolateplatform.adsession.video.Position;
import com.iab.omid.library.chocolateplatform.adsession.video.VastProperties;
import com.iab.omid.library.chocolateplatform.adsession.video.VideoEvents;

import java.math.BigDecimal;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own prepared, click, completion and error listener for the video view and as the
 * volume listener for the content observer, so every playback callback lands on this instance's
 * shared state.
 */
class VASTPlayer extends FrameLayout implements VolumeChangeListener, AbstractVideoAdsView.AbstractVideoViewPreparedListener,
        AbstractVideoAdsView.AbstractVideoViewClickListener, AbstractVideoAdsView.AbstractVideoViewCompletionListener, AbstractVideoAdsView.AbstractVideoViewErrorListener {

    private static final String TAG = "VASTPlayer";

    /**
     * Inflated once, in the first onPrepared, and only when the parser has a non-empty skip
     * offset; null means the ad shows no skip control at all.
     */
    private TextView skipButton;

    /**
     * Replaced with a fresh view on every playVastVideoAd call, including the rebuild done by
     * resumePlayback.
     */
    private AbstractVideoAdsView videoView;
    private VASTXmlParser vastParser;

    /**
     * Ticks every 500 ms to update the skip label and quartiles; a non-null value stops
     * startSkipTimer from creating a second one, and cancelTimers resets it to null.
     */
    private Timer skipTimer;
    /**
     * Polls every 250 ms until playback passes 500 ms, then cancels itself.
     */
    private Timer positionTimer;

    private MediaPlayer mediaPlayer = new MediaPlayer();

    private PrerollAdListener prerollListener;

    private ChocolateFullScreenAdListener fullScreenListener;

    private CPMBidderListener bidderListener;

    /**
     * -10 is a sentinel for no orientation recorded yet, so the first layout only stores the
     * orientation without reporting a state change.
     */
    private int orientation = -10;

    private String placementId;
    private String adType;

    /**
     * Milliseconds from the video view, captured by pausePlayback and used as the seek target when
     * resumePlayback rebuilds the view.
     */
    private long pausedPosition;
    /**
     * Set by closeAd; once true, window focus changes no longer pause or resume the video.
     */
    private boolean skipped;
    /**
     * True only while a pause was caused by losing window focus, so regaining focus restarts only
     * videos this class paused itself.
     */
    private boolean pausedByFocus;

    /**
     * This flag and the ones below are one-shot guards; each event is reported at most once, apart
     * from clickTracked, which onWindowFocusChanged resets.
     */
    private boolean impressionTracked;
    private boolean startTracked;
    private boolean firstQuartileTracked;
    private boolean midpointTracked;
    private boolean thirdQuartileTracked;
    private boolean completed;
    private boolean clickTracked;
    private boolean errored;
    /**
     * Set by pausePlayback and cleared by resumePlayback; while true, skip timer ticks return
     * without reading the position.
     */
    private boolean paused;


    private VolumeContentObserver volumeObserver;

    private ChocolateBannerAd bannerAd;

    private ChocoalteNativeAdListener nativeAdListener;

    private AdSession adSession;
    private AdEvents adEvents;
    private VideoEvents videoEvents;

    /**
     * Set by the first playVastVideoAd, so the measurement session is opened only once and
     * resumePlayback knows there is a view to rebuild.
     */
    private boolean hasVideoStarted;

    private ImageView muteButton;

    private static final int DEFAULT_MUTE_BUTTON = R.drawable.choc_volume_up_large_white_18dp;

    /**
     * Doubles as the mute state: the muted icon means the video is muted, and both the mute toggle
     * and resumePlayback read it.
     */
    private int volumeIcon = DEFAULT_MUTE_BUTTON;

    /**
     * Rounded to one decimal by roundVolume and passed to the measurement start and volume-change
     * events.
     */
    private double adVolume;

    private AdSize adSize;

    /**
     * Builds a new centred video view, adds it as a child and wires every callback to this
     * instance. When a measurement session exists, the new view is registered as the ad view so
     * measurement follows the visible surface.
     */
    private void setupVideoView(String videoSource) {

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            videoView = AbstractVideoAdsView.create(getContext());
            videoView.getView().setLayoutParams(layoutParams);
            videoView.setVideoPath(videoSource);
            addView(videoView.getView());
            videoView.setOnClickListener(this);
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);

            if(adSession != null) {
                adSession.registerAdView(videoView.getView());
                ChocolateLogger.i(TAG, "adSession.registerAdView");
            }

    }

    /**
     * Banner types get a fixed medium-rectangle size; every other type spans the parent's width
     * and is centred. The skip offset is written back into the shared parser: banner and
     * reward-video types get none, so onPrepared never creates a skip button, while other types
     * fall back to seven seconds when the VAST sets none.
     */
    public VASTPlayer(Context context, VASTXmlParser vastXmlParser, String adType, AdSize adSize, String placementId) {
        super(context);

        if(adType.contains("banner")) {
            setLayoutParams(createBannerLayoutParams());
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            setLayoutParams(layoutParams);
        }
        this.adSize = adSize;
        this.placementId = placementId;
        this.adType = adType;
        this.vastParser = vastXmlParser;
        ChocolateLogger.i(TAG, "VASTPlayer constructed");

        // Handle volume change
        volumeObserver = new VolumeContentObserver(getContext(), new Handler(), this);
        // Watches all system settings and their descendants through the application context;
        // cleanup unregisters it, and focus loss unregisters it until focus returns.
        getContext().getApplicationContext().getContentResolver()
                .registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);

        int priorityLevel = vastParser.getPriorityLevel();
        float priceCPM = vastParser.getPriceCPM();
        if(bidderListener != null) {
            bidderListener.onPriorityLevelUpdated(priorityLevel);
            bidderListener.onPriceCPMUpdated(priceCPM);
        }
        // contains matches substrings, so any ad type whose name includes "banner" or
        // "rewardvideo" loses its skip offset.
        if (adType.contains("banner") || adType.contains("rewardvideo")) {
            vastParser.setSkipOffset(null);
        } else {
            if (TextUtils.isEmpty(vastParser.getSkipOffset())) {
                //Default skip offset of 7 seconds if none is set
                vastParser.setSkipOffset("00:00:07");
            }
        }
    }

    /**
     * Converts the medium-rectangle dp size to pixels by multiplying by display density and
     * truncating; for example, a width of 300 at density 2.75 becomes 825 px.
     */
    private RelativeLayout.LayoutParams createBannerLayoutParams() {
        float scale = getResources().getDisplayMetrics().density;

        // Use MEDIUM_RECTANGLE_300_250 for SDK banner size
        float wPixel = AdSize.MEDIUM_RECTANGLE_300_250.getWidth() * scale;
        float hPixel = AdSize.MEDIUM_RECTANGLE_300_250.getHeight() * scale;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) wPixel, (int) hPixel);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        return layoutParams;
    }

    /**
     * Records the position and sets paused but does not stop the video view itself; the skip timer
     * stops updating, and resumePlayback later seeks back to the recorded position.
     */
    public void pausePlayback() {

        ChocolateLogger.i(TAG, " onPause currentPosition: " + pausedPosition + " " + videoView + " hasVideoStarted: " + hasVideoStarted);
        try {
            if (videoView != null) {
                pausedPosition = videoView.getCurrentPosition();
            }
        } catch (Exception ignore) {
            ChocolateLogger.e(TAG, "onPause", ignore);
        }
        paused = true;
    }

    /**
     * Before the first play only the paused flag is cleared. Afterwards the current video view is
     * removed and a new one is built by playVastVideoAd, seeking to pausedPosition; the
     * measurement session is not reopened because hasVideoStarted is already true. paused is
     * cleared even if the rebuild throws.
     */
    public void resumePlayback() {
        ChocolateLogger.i(TAG, " onResume currentPosition: " + pausedPosition + " " + videoView + " hasVideoStarted: " + hasVideoStarted );

        if(!hasVideoStarted) { paused = false; return; }
        try {
            if (videoView != null) {
                removeView(videoView.getView());
                playVastVideoAd(pausedPosition);
                // A muted icon means the user had muted the ad, so mute is reapplied to the new
                // view through setMuted 100 ms later.
                if(volumeIcon == R.drawable.choc_volume_off_large_white_18dp) {
                    LVDOAdUtil.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setMuted(true);
                        }
                    }, 100);
                    ChocolateLogger.i(TAG, " onResume currentPosition: " + pausedPosition + " Should be muted");

                } else {
                    ChocolateLogger.i(TAG, " onResume currentPosition: " + pausedPosition + " Should not be muted" );
                }
            }
        }catch (Exception e) {
            ChocolateLogger.e(TAG, "onResume", e);
        }
        paused = false;
    }

    /**
     * Pauses the view directly, without touching pausedPosition or the paused flag, so the skip
     * timer keeps running.
     */
    public void pauseActiveVideo() {
        if (videoView != null && videoView.isPlaying()) {
            ChocolateLogger.i(TAG, " pauseActiveVideo");
            videoView.pause();
        }
    }

    /**
     * Restarts the view in place without rebuilding it; contrast with resumePlayback, which
     * recreates the view and seeks.
     */
    public void resumeActiveVideo() {
        if (videoView != null && !videoView.isPlaying()) {
            ChocolateLogger.i(TAG, " resumeActiveVideo");
            videoView.start();
        }
    }

    public boolean isVideoPlaying() {
        boolean playing = false;
        if(videoView != null) {
            playing = videoView.isPlaying();
        }
        return playing;
    }

    /**
     * Reruns for every view that playVastVideoAd builds. The skip button survives rebuilds because
     * resumePlayback removes only the video view, so it is added once; each run inflates another
     * mute button and starts another position poll. Overlays are declared as friendly obstructions
     * so the measurement session does not count them as hiding the ad.
     */
    @Override
    public void onPrepared() {

        if (!TextUtils.isEmpty(vastParser.getSkipOffset())) {
            if(skipButton == null) {
                skipButton = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.choc_skip_button, null, false);
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, Gravity.RIGHT|Gravity.TOP);
                skipButton.setLayoutParams(layoutParams);
                addView(skipButton);
                if(adSession != null) {
                    adSession.addFriendlyObstruction(skipButton);
                }
            }
        }
        setupMuteButton();
        ChocolateLogger.i(TAG, " mAdVideoView onPrepared() "
                + " playing: " + videoView.isPlaying() + "  curr pos: " + videoView.getCurrentPosition());
        startPositionTimer();
    }
    /**
     * Converts the integer volume by dividing by 15 and rounding: for example, 7 gives 0.4667,
     * stored as 0.5.
     */
    @Override
    public void onPrepared(int volume) {
        adVolume = roundVolume(volume / 15f);
        ChocolateLogger.i(TAG, "onPrepared adVolume: " + adVolume);
    }

    /**
     * Clicking toggles the state: while the unmuted icon shows, the click mutes, and otherwise it
     * unmutes. The initial state is muted only when adType is exactly "banner", which is a
     * stricter test than the contains checks in the constructor.
     */
    private void setupMuteButton() {
        muteButton = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.choc_mute_button, null, false);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        muteButton.setLayoutParams(layoutParams);
        addView(muteButton);
        if(adSession != null) {
            adSession.addFriendlyObstruction(muteButton);
        }
        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMuted(volumeIcon == R.drawable.choc_volume_up_large_white_18dp);
            }
        });
        setMuted(adType.equals("banner"));
    }

    /**
     * Requires both videoView and muteButton to exist, so it is only called after setupMuteButton
     * has run; the icon is updated in step so volumeIcon always mirrors the applied state.
     */
    private void setMuted(boolean mute){
        if(mute) {
            videoView.mute();
            volumeIcon = R.drawable.choc_volume_off_large_white_18dp;
        } else {
            videoView.unmute();
            volumeIcon = R.drawable.choc_volume_up_large_white_18dp;
        }
        muteButton.setImageResource(volumeIcon);
    }

    /**
     * Runs the same teardown as cleanup (timers, measurement session, volume observer, playback)
     * whenever the view leaves the window.
     */
    @Override
    public void onDetachedFromWindow() {
        ChocolateLogger.i(TAG, " onDetachedFromWindow");
        super.onDetachedFromWindow();
        cleanup();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ChocolateLogger.i(TAG, " onAttachedToWindow");
    }

    /**
     * Losing focus pauses an unfinished, error-free video, reports pause (code 9) and detaches the
     * volume observer. Regaining focus resumes only if that earlier pause set pausedByFocus,
     * re-registers the observer and reports resume (code 10). A skipped ad ignores both. Regaining
     * focus also clears clickTracked, so a click after returning from the browser is tracked
     * again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        ChocolateLogger.i(TAG, "onWindowFocusChanged hasWindowFocus: " + hasWindowFocus);
        super.onWindowFocusChanged(hasWindowFocus);

        if(!skipped) {
            if (hasWindowFocus) {
                // resume
                if (videoView != null && pausedByFocus && !completed && !errored) {
                    ChocolateLogger.i(TAG, " Resume currentPosition : " + pausedPosition);
                    pausedByFocus = false;

                    if (!videoView.isPlaying()) {
                        videoView.start();
                        videoView.getView().requestFocus();
                    }

                    if (volumeObserver != null) {
                        getContext().getApplicationContext().getContentResolver()
                                .registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
                    }
                    trackEvent(10, "resume");
                }
            } else {
                //pause
                if (videoView != null && !completed && !errored) {
                    ChocolateLogger.i(TAG, "Pause currentPosition : " + videoView.getCurrentPosition());
                    pausedByFocus = true;

                    trackEvent(9, "pause");

                    if (videoView.isPlaying()) {
                        try {
                            videoView.pause();
                        } catch (Throwable e) {
                            ChocolateLogger.e(TAG, "", e);
                        }
                    }
                    // The volume observer is unregistered and kept, so the resume branch registers
                    // it again.
                    if (volumeObserver != null) {
                        getContext().getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
                    }
                }
            }
        } else {
            ChocolateLogger.i(TAG, "Video has been skipped...");
        }

        if (hasWindowFocus) {
            clickTracked = false;
        }
    }

    /**
     * Reports player-state changes when the configuration orientation changes, except for an exact
     * "banner" type or when no measurement video events exist. For example, portrait to landscape
     * sends code 11 (fullscreen) and landscape to portrait sends code 16 (normal); the first
     * layout only records the orientation.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);
        try{
            if(videoEvents == null || adType.equals("banner")) return;
            if(orientation != getContext().getResources().getConfiguration().orientation) {
                if(orientation != -10) {
                    if(isPortrait()) {
                        trackEvent(16, "normalScreen");
                    } else {
                        trackEvent(11, "fullscreen");
                    }
                }
                orientation = getContext().getResources().getConfiguration().orientation;
            }
        }catch(Throwable e) {
            ChocolateLogger.e(TAG, "onLayout", e);
        }
    }

    private boolean isPortrait(){
        boolean portrait = false;
        if(getContext().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT){
            portrait = true;
        }
        return portrait;
    }

    /**
     * Marks errored so later focus changes neither pause nor resume, stops the timers and
     * playback, and clears the children. Each step and each listener call sits in its own try
     * block, so one failure does not stop the rest. Returning true reports the error as handled to
     * the video view.
     */
    @Override
    public boolean onError(Exception e) {

        ChocolateLogger.e(TAG,  "Playback failed for Ad: error..");
        cancelTimers();
        errored = true;

        try {
            if (videoView != null) {
                videoView.stopPlayback();
            }
        } catch (Exception ex1) {
            ChocolateLogger.w(TAG, "onError.1: " + ex1);
        }
        try {
            removeAllViews();
        } catch (Exception ex2) {
            ChocolateLogger.w(TAG, "onError.2: " + ex2);
        }

        try {
            if (prerollListener != null) {
                prerollListener.onPrerollAdShownError(this, placementId);
            }
        } catch (Exception ex3) {
            ChocolateLogger.w(TAG, "onError.3: " + ex3);
        }

        try {
            if (fullScreenListener != null) {
                fullScreenListener.onInterstitialFailed(null, 3);
            }
        } catch (Exception ex4) {
            ChocolateLogger.w(TAG, "onError.4: " + ex4);
        }
        return true;
    }

    /**
     * Only the complete event is guarded by completed; the view removal, player release, cleanup
     * and listener calls run on each invocation. The complete event must go out before
     * finishAdSession, because that method nulls videoEvents and trackEvent would then skip the
     * measurement report.
     */
    @Override
    public void onCompletion() {
        ChocolateLogger.i(TAG, " onCompletion...");

        try {
            if (completed == false) {
                completed = true;

                trackEvent(6, "complete");

                finishAdSession();
            }
        } catch (Exception ex1) {
            ChocolateLogger.w(TAG, "onCompletion.1: " + ex1);
        }

        try {
            if(skipButton != null) {
                removeView(skipButton);
            }
        } catch (Exception ex2) {
            ChocolateLogger.w(TAG, "onCompletion.2: " + ex2);
        }

        try {
            removeAllViews();
        } catch (Exception ex3) {
            ChocolateLogger.w(TAG, "onCompletion.3: " + ex3);
        }

        try {
            if (prerollListener != null) {
                prerollListener.onPrerollAdCompleted(this, placementId);
            }
        } catch (Exception ex4) {
            ChocolateLogger.w(TAG, "onCompletion.4: " + ex4);
        }

        try {
            if(mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception ex5) {
            ChocolateLogger.w(TAG, "onCompletion.5: " + ex5);
        }

        cleanup();

        if (fullScreenListener != null) {
            fullScreenListener.onInterstitialDismissed(null);
        }

        if(nativeAdListener != null) {
            nativeAdListener.onBannerAdClosed(bannerAd);
        }
    }

    /**
     * Runs from the skip button's click listener. skipped is set first so later focus changes are
     * ignored. Close (12) and skip (13) go to the VAST trackers, and only 13 also reaches the
     * measurement skipped event. The measurement session itself is finished later, by cleanup.
     */
    private void closeAd() {
        cancelTimers();

        skipped = true;
        trackEvent(12, "close");
        trackEvent(13, "skip");

        if(skipButton != null) {
            removeView(skipButton);
        }
        if(videoView != null) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        }
        removeAllViews();

        if (prerollListener != null) {
            prerollListener.onPrerollAdCompleted(this, placementId);
        }
        if (fullScreenListener != null) {
            fullScreenListener.onInterstitialDismissed(null);
        }

        if(nativeAdListener != null) {
            nativeAdListener.onBannerAdClosed(bannerAd);
        }
    }

    /**
     * Fires the click-tracking URLs at most once per focus cycle; onWindowFocusChanged clears
     * clickTracked when focus returns. The list is copied into an array because
     * VASTTrackerHelper.track takes a String array.
     */
    private void trackClick() {

        if (clickTracked == false) {
            clickTracked = true;
            ChocolateLogger.i(TAG, "Start calling click tracker");
            if (vastParser != null) {
                List<String> trackers = vastParser.getClickTrackers();
                String[] clickTrackers = new String[trackers.size()];
                trackers.toArray(clickTrackers);
                VASTTrackerHelper trackerHelper = new VASTTrackerHelper(getContext());
                trackerHelper.track(clickTrackers);
            }
        }
    }

    /**
     * Runs once, behind impressionTracked. It sends an HTTP GET to each impression URL, then
     * starts measurement video events with the duration and current volume before reporting the
     * impression occurrence. The fullscreen shown callback fires inside the same guard even when
     * the parser is null.
     */
    private void trackImpressionEvents() {
        ChocolateLogger.i(TAG, "Start calling impression tracker");

        if (!impressionTracked) {
            impressionTracked = true;
            if (vastParser != null) {
                List<String> impressionTrackers = vastParser.getImpressionTrackers();
                if(impressionTrackers != null) {
                    ChocolateLogger.i(TAG, "list size: " + impressionTrackers.size());
                    for (String impressionEntry : impressionTrackers) {
                        LVDOAdUtil.executeHttpGet(impressionEntry, "chocolate", null);
                    }
                }
                try {
                    if(videoEvents != null) {
                        videoEvents.start(videoView.getDuration(), (float) adVolume);
                        ChocolateLogger.i(TAG, "videoEvents.start "
                                + " adVolume: " + adVolume
                                + " duration: " + videoView.getDuration());
                    }
                } catch (Throwable t) {
                    ChocolateLogger.e(TAG, "executeImpressionTracker videoEvents.start", t);
                }
                try {
                    if(adEvents != null) {
                        adEvents.impressionOccurred();
                    }
                } catch (Exception ex) {
                    ChocolateLogger.e(TAG, "executeImpressionTracker adEvents.impressionOccurred", ex);
                }
            }

            if (fullScreenListener != null) {
                fullScreenListener.onInterstitialShown(null);
            }
        }
    }

    /**
     * True only when the parser lists at least one ad verification; startOMSession uses it to
     * decide whether any measurement session is created.
     */
    private boolean hasImpressionTrackers() {
        return vastParser != null && vastParser.getAdVerifications().size() > 0;
    }

    /**
     * Returns null until playVastVideoAd has created a video view.
     */
    public Bitmap getBitmap() {
        if (videoView != null) {
            return videoView.getBitmap();
        } else {
            return null;
        }
    }

    /**
     * Milliseconds, updated only by pausePlayback.
     */
    public long getPausedPosition() {
        return pausedPosition;
    }

    /**
     * Runs on a background timer thread every 250 ms starting immediately. The first tick that
     * reads a position above 499 ms cancels the poll and moves to the UI thread; for example, with
     * ticks near 0, 250 and 500 ms, the third tick triggers. A later onPrepared can repeat this
     * path, but the impression guard and the skip timer's null check keep those from running
     * twice.
     */
    private void startPositionTimer() {
        final Timer timer = new Timer();
        positionTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(videoView == null) { return; }
                if(videoView.getCurrentPosition() > 499) {
                    try {
                        timer.cancel();
                    } catch (Exception e) {
                        ChocolateLogger.w(TAG, "", e);
                    }
                    LVDOAdUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //trigger impression once playback has passed 500 ms
                            trackImpressionEvents();

                            if (prerollListener != null) {
                                prerollListener.onPrerollAdShown(VASTPlayer.this, placementId);
                            }
                            int duration ;

                            if(skipButton != null) {
                                skipButton.bringToFront();
                            }
                            // Duration in whole seconds, truncated: 15500 ms becomes 15.
                            duration = videoView.getDuration() / 1000;
                            ChocolateLogger.i(TAG, "Video ad playing? " + videoView.isPlaying() + "  curr pos: " + videoView.getCurrentPosition());
                            startSkipTimer(duration);
                        }
                    });
                }
            }
        }, 0, 250);
    }

    /**
     * Starts the timer that updates the skip button and tracks quartiles.
     */
    private void startSkipTimer(final int duration) {
        // skipAfter is the skip offset parsed against the duration in seconds and is captured by
        // the timer task. A duration under one second truncates to 0, so neither the start event
        // nor the timer begins. Each tick reads the position on the timer thread and updates the
        // button on the UI thread: with skipAfter 7 and position 3 the label reads "Skip in 4",
        // and from position 7 it reads "Skip" and clicking it calls closeAd.
        int skipAfter = vastParser.parseOffset(videoView.getDuration() / 1000, vastParser.getSkipOffset());
        if (duration > 0 && skipTimer == null) {


            if (!startTracked) {
                startTracked = true;

                trackEvent(2, "start");

            }
            skipTimer = new Timer();
            skipTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if(paused) { return; }
                        final long position = videoView.getCurrentPosition() / 1000;
                        LVDOAdUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (skipButton != null) {
                                        skipButton.bringToFront();

                                        if (position < skipAfter) {
                                            skipButton.setText(getStringResource(R.string.chocolate_skip_in,"Skip in") + " " + (skipAfter - position));
                                        } else {
                                            skipButton.setText(getStringResource(R.string.chocolate_skip,"Skip"));
                                            skipButton.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    closeAd();
                                                }
                                            });
                                        }
                                        skipButton.setVisibility(View.VISIBLE);
                                    }
                                    trackQuartiles(position,duration);
                                } catch (Exception e) {
                                    ChocolateLogger.e(TAG, "skipTimer failed: ", e);
                                }
                            }
                        });
                        // Cancels both timers once the position reaches duration - 1 (second 14 of
                        // a 15-second ad); the complete event comes from onCompletion, not from
                        // this timer.
                        if (position >= duration - 1) {
                            // Stop the timers near the end of the video
                            cancelTimers();
                        }
                    } catch (Exception ex) {
                        ChocolateLogger.e(TAG, "startSkipTimer() failed", ex);
                    }
                }
            }, 0, 500);
        }
    }

    /**
     * Thresholds use integer division: for duration 15 they are 3, 7 and 11 seconds (45/4). Each
     * quartile fires once, and a late tick can fire several in a single call.
     */
    private void trackQuartiles(long position,int duration) {
        if(position >= duration/4 && !firstQuartileTracked) {
            ChocolateLogger.i(TAG, "executeQuartileTracker start first q");
            firstQuartileTracked = true;
            trackEvent(3, "First Quartile");
        }

        if(position >= duration/2 && !midpointTracked) {
            ChocolateLogger.i(TAG, "executeQuartileTracker start midpoint");
            midpointTracked = true;
            trackEvent(4, "mid point");
        }

        if(position >= 3 * duration/4  && !thirdQuartileTracked) {
            ChocolateLogger.i(TAG, "executeQuartileTracker start third q");
            thirdQuartileTracked = true;
            trackEvent(5, "Third Quartile");
        }
        trackProgress(position,duration);
    }

    /**
     * Fires the URLs of each tracking whose event code is 14 when the current whole-second
     * position equals its offset, parsed against the duration in seconds.
     */
    private void trackProgress(long position,int duration) {
        if(vastParser != null) {
            List<Tracking> djTrackers = vastParser.getProgressTrackings();
            for(Tracking djTracker : djTrackers) {
                // 14 is the progress event
                if(djTracker.getEvent() == 14
                        && position == vastParser.parseOffset( duration,  djTracker.getOffset())) {

                    ChocolateLogger.i(TAG, "Progress Tracker : " + djTracker.getTrackingUrls());
                    VASTTrackerHelper trackerHelper = new VASTTrackerHelper(getContext());
                    trackerHelper.track(djTracker.getTrackingUrls());
                }
            }
        }
    }

    /**
     * Works in two independent halves. If a measurement session is active, known codes are mapped
     * to measurement video events. Then the parser's VAST tracker URLs for the same code are fired
     * whether or not measurement is active. Codes missing from the switch, such as 2 (start) and
     * 12 (close), only reach the VAST trackers. Failures in either half are logged and never
     * thrown.
     */
    private void trackEvent(final int eventType, final String eventName) {
        if (videoEvents != null && adSession != null) {
            try {

                // Report the event to the OM video events
                switch (eventType) {
                    case 3:
                        videoEvents.firstQuartile();
                        ChocolateLogger.i(TAG, "videoEvents.firstQuartile");
                        break;

                    case 4:
                        videoEvents.midpoint();
                        ChocolateLogger.i(TAG, "videoEvents.midpoint");
                        break;

                    case 5:
                        videoEvents.thirdQuartile();
                        ChocolateLogger.i(TAG, "videoEvents.thirdQuartile");
                        break;

                    case 6:
                        videoEvents.complete();
                        ChocolateLogger.i(TAG, " videoEvents.complete");
                        break;

                    case 13:
                        videoEvents.skipped();
                        ChocolateLogger.i(TAG, "videoEvents.skipped");
                        break;

                    case 15:
                        videoEvents.volumeChange((float)adVolume);
                        ChocolateLogger.i(TAG, " videoEvents.volumeChange adVolume: " + adVolume);
                        break;

                    case 11:
                        videoEvents.playerStateChange(PlayerState.FULLSCREEN);
                        ChocolateLogger.i(TAG, " videoEvents.playerStateChange fullscreen");
                        break;
                        case 16:
                            videoEvents.playerStateChange(PlayerState.NORMAL);
                            ChocolateLogger.i(TAG, " videoEvents.playerStateChange normal screen");
                            break;
                    case 9:
                        videoEvents.pause();
                        ChocolateLogger.i(TAG, "videoEvents.pause (onPause)");
                        break;
                    case 10:
                        videoEvents.resume();
                        ChocolateLogger.i(TAG, "videoEvents.resume (onResume)");
                        break;
                }

            } catch (Throwable t) {
                ChocolateLogger.e(TAG, "executeEventTracker failed", t);
            }
        }
        if (vastParser != null) {
            try {
                List<String> eventList = vastParser.getEventTrackers(eventType);
                if(eventList.size() == 0){
                    ChocolateLogger.i(TAG, "executeEventTracker. no corresponding event " + eventName);
                } else {
                    String[] trackers = new String[eventList.size()];
                    eventList.toArray(trackers);
                    VASTTrackerHelper trackerHelper = new VASTTrackerHelper(getContext());
                    trackerHelper.track(trackers);
                    ChocolateLogger.i(TAG, "executeEventTracker. event " + eventName);
                }
            } catch(Exception e) {
                ChocolateLogger.i(TAG, "executeEventTracker : " + e);
            }
        }
    }

    /**
     * Cancels the inner timers;
     */
    private void cancelTimers() {
        try {
            if (skipTimer != null) {
                skipTimer.cancel();
                skipTimer = null;
            }

            if(positionTimer != null){
                positionTimer.cancel();
                positionTimer = null;
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "", t);
        }
    }

    /**
     * Nulling adSession and videoEvents makes finish run at most once and makes later trackEvent
     * calls skip the measurement half.
     */
    private void finishAdSession() {
        try {
            if(adSession != null) {
                adSession.finish();
                adSession = null;
                videoEvents = null;
            }
        } catch(Throwable t) {
            ChocolateLogger.e(TAG, "cleanup adSession.finish", t);
        }
    }

    /**
     * Called on detach and completion; every step tolerates a second run, because the timers and
     * session are nulled and the unregister and stop calls are wrapped in try blocks.
     */
    public void cleanup() {

        cancelTimers();

        finishAdSession();

        if(volumeObserver != null){
            try {
				getContext().getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
			} catch (Throwable t) {
				ChocolateLogger.e(TAG, "cleanup()", t);
			}
        }
        if ( videoView != null) {
            try {
				videoView.stopPlayback();
			} catch (Throwable t) {
				ChocolateLogger.e(TAG, "cleanup()", t);
			}
        }
    }


    /**
     * Ignores clicks unless the click-through URL starts with "http" (which also covers "https").
     * Listeners are notified before the in-app browser activity is started, and the native
     * listener only hears of the click when a banner ad is set. Test mode substitutes a fixed
     * landing URL.
     */
    @Override
    public void onClick(View v) {
        if(!isHttpUrl(vastParser.getClickThroughUrl())){
            return;
        }
        trackClick();
        if (prerollListener != null) {
            prerollListener.onPrerollAdClicked(this, placementId);
        }

        if (fullScreenListener != null) {
            fullScreenListener.onInterstitialClicked(null);
        }
        if(bannerAd != null && nativeAdListener != null) {
            nativeAdListener.onBannerAdClicked(bannerAd);
        }

        try{
            ChocolateLogger.i(TAG, "LVDOConstants.URL_EXTRA: " + vastParser.getClickThroughUrl() );
            Intent intent = new Intent(getContext(), VDOBrowserActivity.class);
            if(Chocolate.isTestModeEnabled()) {
                intent.putExtra(LVDOConstants.URL_EXTRA, "https://landing.example/");
            }else {
                intent.putExtra(LVDOConstants.URL_EXTRA, "" + vastParser.getClickThroughUrl());
            }
            getContext().startActivity(intent);
        }catch(ActivityNotFoundException e) {
            ChocolateLogger.e(TAG,"BrowserActivity must be define in Manifest file" + e);
            Uri browserIntent = Uri.parse(vastParser.getClickThroughUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, browserIntent);
            getContext().startActivity(intent);
        }
    }

    /**
     * Called by the volume content observer; the new volume is rounded the same way as in
     * onPrepared and reported as event 15.
     */
    @Override
    public void onVolumeChange(int volume) {
        adVolume = roundVolume(volume / 15f);
        trackEvent(15, "volumeChanged");
    }

    /**
     * Rounds to one decimal with HALF_UP: 0.45 becomes 0.5 and 0.4667 becomes 0.5, while 0.2 stays
     * 0.2.
     */
    private double roundVolume(double v) {
        return BigDecimal.valueOf(v).setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public void setPrerollListener(PrerollAdListener prerollAdListener) {
        this.prerollListener = prerollAdListener;
    }

    public void setFullScreenListener(ChocolateFullScreenAdListener fullScreenAdListener) {
        this.fullScreenListener = fullScreenAdListener;
    }

    public void setBidderListener(CPMBidderListener bidderListener) {
        this.bidderListener = bidderListener;
    }

    public void setNativeAdListener(ChocoalteNativeAdListener nativeAdListener) {
        this.nativeAdListener = nativeAdListener;
    }

    public void setBannerAdListener(ChocolateBannerAd bannerAd) {
        this.bannerAd = bannerAd;
    }

    /**
     * A plain prefix test on the string, not URL parsing.
     */
    private boolean isHttpUrl(String value) {
        if (value == null) {
            return false;
        }
        return value.startsWith("http");
    }

    /**
     * The measurement session must be opened before setupVideoView so the new view can be
     * registered with it, and it is opened only on the first call. Each call adds a new video
     * view, so callers remove the old one first, as resumePlayback does. A seek happens only for
     * positions above zero.
     */
    public void playVastVideoAd(long seekPosition) {

        if (!hasVideoStarted) {
            startOMSession();
        }
        hasVideoStarted = true;
        setupVideoView(vastParser.getMediaFileUrl());

        if (seekPosition > 0) {
            videoView.seekTo(seekPosition);
        }
        videoView.start();

        ChocolateLogger.i(TAG,"  VASTPlayer playVastVideoAd position: " + seekPosition);
    }

    /**
     * Skipped unless ad verifications exist. It creates the partner, reads the measurement script
     * from assets and builds a native context from the parser's verification resources with native
     * owners. The event objects are created before start, and loaded is then sent with skippable
     * properties (skip offset 0, autoplay, standalone). Any exception is logged and playback
     * proceeds.
     */
    private void startOMSession() {

        if (hasImpressionTrackers() == false) {
            return;
        }

        try {
            Partner partner = Partner.createPartner(LVDOConstants.CHOCOLATE_PLATFORM_NAME, LVDOConstants.SDK_VERSION);
            String jsSource = LVDOAdUtil.readAssetFile(getContext(), LVDOConstants.OMSDK_SCRIPT_PATH);
            AdSessionContext context = AdSessionContext.createNativeAdSessionContext(partner, jsSource, vastParser.getVerificationScriptResources(), "");
            AdSessionConfiguration config = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, Owner.NATIVE, false);
            adSession = AdSession.createAdSession(config, context);
            adEvents = AdEvents.createAdEvents(adSession);
            videoEvents = VideoEvents.createVideoEvents(adSession);

            adSession.start();

            VastProperties vastConfig = VastProperties.createVastPropertiesForSkippableVideo(0.0f, true, Position.STANDALONE);
            videoEvents.loaded(vastConfig);

            ChocolateLogger.i(TAG, "startOMSession success");

        } catch (Exception e) {
           ChocolateLogger.e(TAG, "startOMSession failed", e);
        }
    }

    /**
     * Falls back to the given English text if the resource lookup throws.
     */
    private String getStringResource(int resource, String defaultValue) {
        try {
            return getResources().getString(resource);
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "", t);
            return defaultValue;
        }
    }
}
