/*
 * Hosts a mediated native ad in a FrameLayout and swaps in a fresh ad on a timer. The constructor
 * reads placement and template attributes and may start loading right away. internalListener puts
 * each loaded view into the layout and forwards callbacks to the caller's listener. The refresh
 * timer starts on attach, resume and focus gain, and is cancelled on detach, pause, focus loss and
 * destroyView. When a refresh comes due while less than half the view shows, it is deferred until
 * a scroll makes the view visible. lastLoadTime lets a restarted timer wait only for the rest of
 * the current period.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Native Ad view that refreshes its ad on a timer while it is visible.
 */
public class NativeAd extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener {

    private static final String TAG = "NativeAd";

    /**
     * isVisible needs strictly more than this percentage of the view inside its parent, so exactly
     * 50 counts as not visible.
     */
    private static final int VISIBLE_PERCENT_THRESHOLD = 50;

    public static final int TEMPLATE_SMALL = 0;
    public static final int TEMPLATE_MEDIUM = 1;

    public String placement;
    /**
     * Stays TEMPLATE_SMALL unless the template attribute is 0 or 1.
     */
    public int template = TEMPLATE_SMALL;
    public AdRequest adRequest;
    private NativeAdListener listener;

    private InternalNativeAd internalAd;
    /**
     * Set while a replacement InternalNativeAd is loading; refreshAd returns early while it holds,
     * so refresh loads never overlap.
     */
    private boolean refreshInProgress;
    /**
     * Records a focus loss, so regaining focus restarts only a timer that was cancelled for focus.
     */
    private boolean pausedForFocus;
    /**
     * Start of the current refresh period in milliseconds. It is zero until startRefreshTimer
     * first runs and is reset to now after each refresh attempt.
     */
    private long lastLoadTime;
    /**
     * Set when a refresh comes due while the view is hidden; onScrollChanged consumes it once the
     * view is visible.
     */
    private boolean pendingRefresh;
    private CountDownTimer refreshTimer;

    /**
     * Listener of the first InternalNativeAd. Refresh loads also send their view through it, so
     * both paths swap the shown view the same way.
     */
    private final NativeAdListener internalListener = new NativeAdListener() {
        @Override
        public void onNativeAdClicked(String placement) {
            if (listener != null) {
                listener.onNativeAdClicked(placement);
            }
        }

        @Override
        public void onNativeAdFailed(String placement, int errorCode) {
            if (listener != null) {
                listener.onNativeAdFailed(placement, errorCode);
            }
        }

        @Override
        public void onNativeAdLoaded(android.view.View adView, String placement) {
            // Drops any earlier ad view, so this path leaves exactly one ad view in the layout.
            removeAllViews();
            addView(adView);
            if (listener != null) {
                listener.onNativeAdLoaded(adView, placement);
            }
        }
    };


    /**
     * @param context Context
     */
    public NativeAd(Context context) {
        this(context, null);
    }

    /**
     * @param context Context
     * @param attrs   AttributeSet
     */
    public NativeAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NativeAd, 0, 0);
        boolean loadNow = false;
        try {
            placement = attributes.getString(R.styleable.NativeAd_ElvizaNativeAdPlacement);
            // The default -1 matches neither template. Without a valid template attribute the view
            // does not load by itself, and the caller must call loadAd.
            int templateAttr = attributes.getInteger(R.styleable.NativeAd_ElvizaNativeAdTemplate, -1);
            switch (templateAttr) {
                case TEMPLATE_SMALL:
                    template = TEMPLATE_SMALL;
                    loadNow = true;
                    break;
                case TEMPLATE_MEDIUM:
                    template = TEMPLATE_MEDIUM;
                    loadNow = true;
                    break;
            }
        } catch (Throwable throwable) {
            ChocolateLogger.e(TAG, "NativeAd(Context context, AttributeSet attrs) failed: " + throwable);
            // still load the ad when the attributes could not be read
            loadNow = true;
        } finally {
            attributes.recycle();
        }

        // Runs after the typed array is recycled; when loadNow is set, loading starts with the
        // placement read above.
        createInternalAd(context, loadNow);
    }


    /**
     * Create internal ad
     *
     * @param context Context
     * @param loadNow Boolean
     */
    private void createInternalAd(Context context, boolean loadNow) {
        internalAd = new InternalNativeAd(context, this, internalListener);
        if (loadNow) {
            // Falls back to a new AdRequest when none has been set.
            AdRequest myAdRequest = adRequest == null ? new AdRequest(context) : adRequest;
            loadAd(myAdRequest, placement);
        }
    }

    /**
     * Set Native Ad Listener
     *
     * @param listener NativeAdListener
     */
    public void setNativeAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public String getWinningPartnerName() {
        return internalAd.getWinningPartnerName();
    }


    public boolean isReady() {
        return internalAd.isReady();
    }

    /**
     * Get and return template
     *
     * @return int
     */
    public int getTemplate() {
        return template;
    }

    /**
     * Set template
     *
     * @param template int
     */
    public void setTemplate(int template) {
        this.template = template;
    }

    /**
     * When activity is resumed the ad should be resumed
     * onResume
     */
    public void onResume() {
        try {
            internalAd.resume();
        } catch (Exception e) {
            ChocolateLogger.i(TAG, "onResume", e);
        }
        // Passing lastLoadTime resumes the rest of the current period rather than starting a full
        // one.
        startRefreshTimer(lastLoadTime);
    }

    /**
     * When activity is paused the ad should be paused
     * onPause
     */
    public void onPause() {
        try {
            internalAd.pause();
        } catch (Exception e) {
            ChocolateLogger.i(TAG, "onPause", e);
        }
        cancelRefreshTimer();
    }

    @Override
    public void onAttachedToWindow() {
        ChocolateLogger.i(TAG, "onAttachedToWindow");
        super.onAttachedToWindow();
        try {
            // Scroll events drive onScrollChanged, which runs a refresh deferred while the view
            // was hidden; a failure to register is ignored.
            getViewTreeObserver().addOnScrollChangedListener(this);
        } catch (Throwable t) {
        }
        startRefreshTimer(lastLoadTime);
    }

    @Override
    public void onDetachedFromWindow() {
        ChocolateLogger.i(TAG, "onDetachedFromWindow. refresh timer cancelled");
        super.onDetachedFromWindow();
        try {
            getViewTreeObserver().removeOnScrollChangedListener(this);
        } catch (Throwable t) {
        }
        cancelRefreshTimer();
    }

    @Override
    public void onScrollChanged() {
        try {
            // pendingRefresh is cleared before refreshing, so later scroll events do not start the
            // same deferred refresh again.
            if (isVisible() && pendingRefresh) {
                pendingRefresh = false;
                refreshAd();
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "onScrollChanged: " + t);
        }
    }

    /**
     * Stops the refresh timer while the window has no focus and restarts it when focus returns
     *
     * @param hasFocus boolean
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        boolean visible = isVisible();
        ChocolateLogger.i(TAG, "onWindowFocusChanged: " + hasFocus + " isVisible: " + visible);
        if (hasFocus) {
            // Only an earlier focus loss triggers a restart; gaining focus without one leaves the
            // timer as it is.
            if (pausedForFocus) {
                pausedForFocus = false;
                startRefreshTimer(lastLoadTime);
            }
        } else {
            pausedForFocus = true;
            cancelRefreshTimer();
        }

    }

    /**
     * When the NativeAd view is destroyed destroy the ad
     */
    public void destroyView() {
        try {
            internalAd.destroyView();
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "destroyView", e);
        }

        cancelRefreshTimer();
        ChocolateLogger.i(TAG, "destroyView. refresh timer cancelled");
    }


    /**
     * Load ad with AdRequest and Placement id
     *
     * @param adRequest AdRequest
     * @param placement String
     */
    public void loadAd(AdRequest adRequest, String placement) {
        this.adRequest = adRequest;
        this.placement = placement;
        internalAd.load();
    }

    /**
     * Load ad with AdRequest
     *
     * @param adRequest AdRequest
     */
    public void loadAd(AdRequest adRequest) {
        loadAd(adRequest, placement);
    }


    private void cancelRefreshTimer() {
        if (refreshTimer != null) {
            ChocolateLogger.i(TAG, "cancelRefreshTimer");
            refreshTimer.cancel();
        }
    }


    private void startRefreshTimer(long baseTime) {
        // A zero base starts a new period now. lastLoadTime is set before the enabled check, so
        // later resumes measure from this point.
        if (baseTime == 0) {
            lastLoadTime = System.currentTimeMillis();
        }
        cancelRefreshTimer();
        if (!isRefreshEnabled()) {
            ChocolateLogger.i(TAG, "startRefreshTimer.  refresh not enabled: " + getAdRefreshSeconds());
            // do nothing
            return;
        }

        long elapsedTime = 0;
        if (baseTime != 0) {
            elapsedTime = System.currentTimeMillis() - baseTime;
        }
        // The delay is the period minus time already spent. With a 30 second period and 12000 ms
        // elapsed it is 18000 ms; with 35000 ms elapsed it is negative, and the refresh runs at
        // once.
        long millis = (getAdRefreshSeconds() * 1000) - elapsedTime;
        if (millis < 0) {
            refreshAd();
        } else {
            ChocolateLogger.i(TAG, "startRefreshTimer: " + millis / 1000);
            // Ticks are ignored and only onFinish acts; its failures are logged so they do not
            // escape the timer callback.
            refreshTimer = new CountDownTimer(millis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    try {
                        refreshAd();
                    } catch (Throwable t) {
                        ChocolateLogger.e(TAG, "onFinish.  refresh failed: " + t);
                    }
                }
            };
            refreshTimer.start();
        }
    }


    private int getAdRefreshSeconds() {
        return internalAd.getRefreshSeconds();
    }

    private boolean isRefreshEnabled() {
        // Refresh runs only for periods from 11 to 999 seconds; other values, including zero, turn
        // it off.
        return getAdRefreshSeconds() > 10 && getAdRefreshSeconds() < 1000;
    }


    private boolean isVisible() {
        try {
            if (!isAttachedToWindow()) {
                ChocolateLogger.i(TAG, "isVisible: not attached to window");
                return false;
            }

            // When the parent is not a View, such as the hierarchy root, the view counts as
            // visible.
            if (getParent() instanceof View) {
                View parent = (View) getParent();
                int visiblePercent = LVDOAdUtil.getViewDisplayPercentage(this, parent);
                return visiblePercent > VISIBLE_PERCENT_THRESHOLD;
            } else {
                return true;
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "isVisible: " + t);
        }
        return false;
    }


    private void refreshAd() {
        // A hidden view defers the refresh instead of loading an ad off screen; pendingRefresh
        // lets the next visible scroll run it.
        if (!isVisible()) {
            ChocolateLogger.i(TAG, "refresh. not visible. do not refresh.");
            pendingRefresh = true;
            return;
        }

        if (refreshInProgress) {
            ChocolateLogger.i(TAG, "refresh already in progress...");
            return;
        }

        ChocolateLogger.i(TAG, "refreshing...");
        // The replacement loads beside the current ad, which stays shown until the new one
        // succeeds.
        InternalNativeAd newInternalNativeAd = new InternalNativeAd(getContext(), this);
        NativeAdListener internalRefreshListener = new NativeAdListener() {
            @Override
            public void onNativeAdClicked(String placement) {
                if (listener != null) {
                    listener.onNativeAdClicked(placement);
                }
            }

            @Override
            public void onNativeAdLoaded(android.view.View adView, String placement) {
                refreshInProgress = false;
                // The old ad is destroyed only after the replacement loads. The new one then
                // becomes internalAd, so pause, resume and destroyView reach it.
                internalAd.destroyView();
                internalAd = newInternalNativeAd;
                internalListener.onNativeAdLoaded(adView, placement);
                startRefreshTimer(0);
            }

            @Override
            public void onNativeAdFailed(String placement, int errorCode) {
                refreshInProgress = false;
                // On failure the current ad stays and a full new period starts; the caller's
                // listener is not told.
                startRefreshTimer(0);
            }
        };
        // Set before load, so a timer or scroll firing during the load is ignored.
        refreshInProgress = true;
        newInternalNativeAd.setListener(internalRefreshListener);
        newInternalNativeAd.load();
    }

}
