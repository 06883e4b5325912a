/*
 * Holds one banner's state across loads. Each load hands a fresh BannerMediationManager the
 * context, request, placement and listener, and a winning view comes back through addAdView. That
 * view is watched for layout changes and fires a single impression once more than half of it
 * shows. Refresh time, readiness, winner name and auction id are read through the current manager,
 * and pause and resume go to its winner. destroyView drops the manager and the view, after which
 * the banner is not ready until the next load.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

/**
 * The banner behind LVDOBannerAd: its size, listener, refresh settings, the mediation of its
 * current ad and the view that won it. The impression counts once, when more than half of the
 * won view shows in its parent after a layout.
 */
class InternalBannerAd implements ChocolatePlatformAd, View.OnLayoutChangeListener {

    private static final String TAG = "InternalBannerAd";

    private final Context context;
    /**
     * Reset for every new winning view, so each view gets at most one impression.
     */
    private boolean impressionCounted;
    private AdSize adSize;
    private LVDOBannerAdListener listener;
    private BannerMediationManager mediationManager;
    private View adView;
    /**
     * When false, getBannerAdRefreshSeconds answers 0 whatever else is set.
     */
    private boolean refreshEnabled = true;
    /**
     * 0 means the interval the server sent for the last auction.
     */
    private int refreshSeconds;

    public InternalBannerAd(Context context, AdSize adSize, LVDOBannerAdListener listener) {
        this(context);
        this.adSize = adSize;
        this.listener = listener;
    }

    public InternalBannerAd(Context context) {
        // The SDK is initialized first, whichever constructor is used.
        Chocolate.initialize(context);
        this.context = context;
    }

    /**
     * Each load runs a new auction for the banner's size.
     */
    public void load(AdRequest adRequest, String placement) {
        // A new manager is made for every load, and it, not this object, holds the winner.
        mediationManager = new BannerMediationManager(context, this);
        mediationManager.loadBanner(context, adRequest, placement, listener);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(LVDOBannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the winning view of the last auction.
     */
    public void addAdView(View view) {
        adView = view;
        impressionCounted = false;
        // Views from earlier wins keep this listener, but the view != adView check in
        // onLayoutChange ignores them.
        view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Skips the work once counted, for views other than the current winner, for hidden views,
        // and after destroyView has dropped the manager.
        if (impressionCounted || view != adView || !view.isShown() || mediationManager == null) {
            return;
        }
        int visible = LVDOAdUtil.getViewDisplayPercentage(view, LVDOAdUtil.getViewParent(view));
        // Strictly more than half: 51 fires and 50 does not. The measured percentage goes to the
        // manager with the name of the trigger.
        if (visible > 50) {
            impressionCounted = true;
            mediationManager.fireBannerImpression(visible, "onLayoutChange");
        }
    }

    public boolean hasLoadedAd() {
        return adView != null;
    }

    public boolean isAdaptive() {
        return mediationManager != null && mediationManager.isAdaptive();
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }

    public void setBannerAdRefreshSeconds(int refreshSeconds) {
        this.refreshSeconds = refreshSeconds;
    }

    public int getBannerAdRefreshSeconds() {
        // With refresh on, an app value of 30 wins; with the app value at 0, a server value of 60
        // is used; with no manager yet the answer is 0.
        if (!refreshEnabled) {
            return 0;
        }
        if (refreshSeconds > 0) {
            return refreshSeconds;
        }
        return mediationManager != null ? mediationManager.bannerRefreshSeconds : 0;
    }

    public String getWinningAuctionId() {
        return mediationManager != null && mediationManager.winner != null ? mediationManager.winner.getAuctionId() : null;
    }

    @Override
    public String getWinningPartnerName() {
        return mediationManager != null ? mediationManager.getWinnerName() : "";
    }

    @Override
    public boolean isReady() {
        // Needs both a view and a non-empty winner name, so both checks fail after destroyView.
        return hasLoadedAd() && !TextUtils.isEmpty(getWinningPartnerName());
    }

    public void onPause() {
        if (mediationManager != null && mediationManager.winner != null) {
            mediationManager.winner.onPause();
        }
    }

    public void onResume() {
        if (mediationManager != null && mediationManager.winner != null) {
            mediationManager.winner.onResume();
        }
    }

    @Override
    public void destroyView() {
        // The manager is cleared on the UI thread, and both fields are nulled even when clear()
        // throws, so the banner still ends up empty.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediationManager != null) {
                        mediationManager.clear();
                    }
                } catch (Exception e) {
                    ChocolateLogger.e(TAG, "destroyView() failed", e);
                }
                mediationManager = null;
                adView = null;
            }
        });
    }
}
