/*
 * A FrameLayout that hosts one mediated banner view and swaps in a fresh one on a timer. Size and
 * placement come from XML attributes, and a recognised size loads at once. Each successful load
 * replaces the children and starts a refresh countdown. The countdown is cancelled on detach,
 * pause and focus loss, and restarted from lastRefreshTime on attach, resume and focus regain, so
 * the elapsed part of an interval is kept. A refresh builds a second LVDOBannerAd and swaps it in
 * only once it loads; if the banner is half hidden or more, the refresh waits for a later scroll.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class BannerAd extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener {

    private static final String logTag = "FSBannerAd";

    private BannerAdListener listener;


    /**
     * The ad view currently in use; refreshAd destroys it and replaces it once a new one has
     * loaded.
     */
    private LVDOBannerAd adView;

    private String placement;

    private AdSize adSize;

    /**
     * The last request passed to loadAd, reused by every refresh; while it is null a new AdRequest
     * is built each time.
     */
    private AdRequest adRequest;

    /**
     * Start of the current refresh interval in milliseconds; set only when startRefreshTimer is
     * called with 0, which happens after each load.
     */
    private long lastRefreshTime;

    private CountDownTimer refreshTimer;

    /**
     * Set on focus loss, so only a focus gain that follows a loss restarts the timer.
     */
    private boolean windowUnfocused;
    /**
     * Set when a refresh came due while the banner was not visible; the next scroll that finds it
     * visible runs that refresh.
     */
    private boolean refreshPending;

    public BannerAd(Context context) {
        this(context, null);
    }

    public BannerAd(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.BannerAd, 0, 0);

        boolean loadImmediately = false;
        try {

            placement = array.getString(R.styleable.BannerAd_ElviZaAdPlacement);
            // -1 when the attribute is absent; any value other than 0, 1 or 2 gives the 320x50
            // size without an immediate load, so the caller must call loadAd.
            int adSizeInt = array.getInteger(R.styleable.BannerAd_ElviZaAdSize, -1);
            switch (adSizeInt) {
                case 0:
                    adSize = AdSize.BANNER_320_50;
                    loadImmediately = true;
                    break;
                case 1:
                    adSize = AdSize.MEDIUM_RECTANGLE_300_250;
                    loadImmediately = true;
                    break;
                case 2:
                    adSize = AdSize.LEADERBOARD_728_90;
                    loadImmediately = true;
                    break;
                default:
                    adSize = AdSize.BANNER_320_50;
                    break;
            }


        } catch (Throwable t) {
            ChocolateLogger.e(logTag, "BannerAd(Context context, AttributeSet attrs) failed: " + t);
            // Load anyway when the attributes could not be read.
            loadImmediately = true;
        } finally {
            // Recycled in finally so the attributes are released even when reading them throws.
            array.recycle();
        }


        initAdView(context, loadImmediately);

    }

    public void destroyView() {

        try {
            adView.destroyView();
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "destroyView", e);
        }
        // The timer is cancelled even if destroying the ad view throws.
        cancelRefreshTimer();

        ChocolateLogger.i(logTag, "destroyView. refresh timer cancelled");
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public String getWinningPartnerName() {
        return adView.getWinningPartnerName();
    }

    public boolean isAdaptiveBannerAd() {
        return adView != null && adView.isAdaptive();
    }


    @Override
    public void onAttachedToWindow() {
        ChocolateLogger.i(logTag, "onAttachedToWindow");
        super.onAttachedToWindow();
        try {
            getViewTreeObserver().addOnScrollChangedListener(this);
        } catch (Throwable t) {
        }
        // Resumes the interval from lastRefreshTime; while it is still 0, before any load, a full
        // new interval starts.
        startRefreshTimer(lastRefreshTime);
    }

    @Override
    public void onDetachedFromWindow() {
        ChocolateLogger.i(logTag, "onDetachedFromWindow. refresh timer cancelled");
        super.onDetachedFromWindow();
        try {
            getViewTreeObserver().removeOnScrollChangedListener(this);
        } catch (Throwable t) {
        }
        cancelRefreshTimer();
    }

    public void onPause() {
        try {
            adView.onPause();
        } catch (Exception e) {
            ChocolateLogger.i(logTag, "onPause", e);
        }
        cancelRefreshTimer();
    }

    public void onResume() {
        try {
            adView.onResume();
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "onResume", e);
        }
        startRefreshTimer(lastRefreshTime);
    }

    @Override
    public void onScrollChanged() {
        try {
            if (isVisible() && refreshPending) {
                // The flag is cleared before refreshing so one scroll runs one pending refresh;
                // refreshAd sets it again if the banner is still not visible.
                refreshPending = false;
                refreshAd();
            }
        } catch (Throwable t) {
            ChocolateLogger.e(logTag, "onScrollChanged: " + t);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        ChocolateLogger.i(logTag, "onWindowFocusChanged: " + hasWindowFocus + " isVisible: " + isVisible());
        if (hasWindowFocus) {
            if (windowUnfocused) {
                windowUnfocused = false;
                startRefreshTimer(lastRefreshTime);
            }
        } else {
            windowUnfocused = true;
            cancelRefreshTimer();
        }
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        adView.setAdSize(adSize);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Listener of the first ad view; refreshAd also forwards each newly loaded view here.
     */
    private final LVDOBannerAdListener internalListener = new LVDOBannerAdListener() {
        @Override
        public void onBannerAdLoaded(View v, String placement) {
            // The winning view replaces the one shown, and the refresh interval starts.
            removeAllViews();
            addView(v);
            // 0 starts a fresh interval from this load.
            startRefreshTimer(0);
        }

        @Override
        public void onBannerAdClicked(View v, String placement) {
            if (listener != null) {
                listener.onBannerAdClicked(BannerAd.this, placement);
            }
        }

        @Override
        public void onBannerAdFailed(View v, String placement, int errorCode) {
            if (listener != null) {
                listener.onBannerAdFailed(BannerAd.this, placement, errorCode);
            }
        }


        @Override
        public void onBannerAdClosed(View v, String placement) {
            if (listener != null) {
                listener.onBannerAdClosed(BannerAd.this, placement);
            }
        }
    };

    private void initAdView(Context context, boolean loadNow) {
        adView = new LVDOBannerAd(context, adSize, internalListener);
        if (loadNow) {
            // A request set earlier through loadAd is preferred over a new default one.
            AdRequest request = adRequest == null ? new AdRequest(context) : adRequest;
            loadAd(request, placement);
        }
    }

    public void loadAd(AdRequest adReq) {
        loadAd(adReq, placement);
    }

    public void loadAd(AdRequest adReq, String placement) {
        // Kept for the refreshes that follow.
        this.adRequest = adReq;
        this.placement = placement;
        adView.loadAd(adReq, placement);
    }


    private void cancelRefreshTimer() {
        if (refreshTimer != null) {
            ChocolateLogger.i(logTag, "cancelRefreshTimer");
            refreshTimer.cancel();
        }
    }

    private int getBannerAdRefreshSeconds() {
        return adView.getBannerAdRefreshSeconds();
    }

    /**
     * Visible means attached and, when the parent is a View, more than 50% shown within it; with a
     * parent that is not a View it counts as visible, and any error counts as not visible.
     */
    private boolean isVisible() {
        try {
            if (!isAttachedToWindow()) {
                ChocolateLogger.i(logTag, "isVisible: not attached to window");
                return false;
            }
            ViewParent p = getParent();
            if (p instanceof View) {
                View parentView = (View) getParent();
                if (parentView == null) {
                    ChocolateLogger.i(logTag, "isVisible parent null. return not visible.");
                    return false;
                }
                return LVDOAdUtil.getViewDisplayPercentage(this, parentView) > 50;
            }
        } catch (Throwable t) {
            ChocolateLogger.e(logTag, "isVisible: " + t);
            return false;
        }
        return true;
    }

    private boolean isRefreshEnabled() {
        // Refresh runs only for intervals from 11 to 999 seconds; for example 10 or 0 disables it
        // and 30 enables it.
        return getBannerAdRefreshSeconds() > 10 && getBannerAdRefreshSeconds() < 1000;
    }

    private void refreshAd() {
        if (!isVisible()) {
            ChocolateLogger.i(logTag, "refresh. not visible. do not refresh.");
            refreshPending = true;
            return;
        }
        ChocolateLogger.i(logTag, "refreshing new ad...");
        // The shown banner stays in place until the new one loads, so a failed refresh leaves it
        // on screen.
        final LVDOBannerAd newAdView = new LVDOBannerAd(getContext());
        newAdView.setAdSize(adSize);
        newAdView.setAdListener(new LVDOBannerAdListener() {
            @Override
            public void onBannerAdLoaded(View view, String placement) {
                // The old view is destroyed only now, after the replacement has loaded.
                adView.destroyView();
                adView = newAdView;
                internalListener.onBannerAdLoaded(view, placement);
            }

            @Override
            public void onBannerAdClicked(View v, String placement) {
                if (listener != null) {
                    listener.onBannerAdClicked(BannerAd.this, placement);
                }
            }

            @Override
            public void onBannerAdFailed(View v, String placement, int errorCode) {
                // After a failed refresh a full new interval starts and the old banner remains.
                startRefreshTimer(0);
            }

            @Override
            public void onBannerAdClosed(View v, String placement) {
                if (listener != null) {
                    listener.onBannerAdClosed(BannerAd.this, placement);
                }
            }
        });

        AdRequest request = adRequest == null ? new AdRequest(getContext()) : adRequest;
        newAdView.loadAd(request, placement);
    }

    private void startRefreshTimer(long lastRefresh) {
        // 0 means start a new interval now; any other value is the start time of an interval
        // already running.
        if (lastRefresh == 0) {
            lastRefreshTime = System.currentTimeMillis();
        }
        cancelRefreshTimer();
        if (!isRefreshEnabled()) {
            ChocolateLogger.i(logTag, "startRefreshTimer.  refresh not enabled: "
                    + getBannerAdRefreshSeconds());
            return;
        }
        // A non-zero start time means part of the interval has already elapsed.
        if (lastRefresh != 0) {
            long now = System.currentTimeMillis();
            // lastRefresh becomes the elapsed milliseconds; for example, a 30 s interval started
            // 12,000 ms ago gives 30,000 - 12,000 = 18,000 ms left.
            lastRefresh = now - lastRefresh;
        }

        // For a fresh interval lastRefresh stays 0, so the delay is the whole interval, e.g.
        // 30,000 ms.
        long refreshDelay = (getBannerAdRefreshSeconds() * 1000) - lastRefresh;
        // Ticks are ignored; only onFinish acts.
        refreshTimer = new CountDownTimer(refreshDelay, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                try {
                    refreshAd();
                } catch (Throwable t) {
                    ChocolateLogger.e(logTag, "onFinish.  refresh failed: " + t);
                }
            }
        };
        // A negative delay means the interval ran out while the timer was cancelled, e.g. 45,000
        // ms elapsed of 30 s gives -15,000, so the refresh runs at once.
        if (refreshDelay < 0) {
            refreshAd();
        } else {
            ChocolateLogger.i(logTag, "startRefreshTimer: " + (refreshDelay / 1000));
            refreshTimer.start();
        }
    }
}
