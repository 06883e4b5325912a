package com.elviza.android.ads;

import android.content.Context;

/**
 * Thin wrapper that passes every call on to one InternalBannerAd, created in the constructor and
 * never replaced.
 */
class LVDOBannerAd implements ChocolatePlatformAd {
    private final InternalBannerAd internalAd;

    public LVDOBannerAd(Context context, AdSize adSize, LVDOBannerAdListener eventListener) {
        internalAd = new InternalBannerAd(context, adSize, eventListener);
    }

    public LVDOBannerAd(Context context) {
        internalAd = new InternalBannerAd(context);
    }

    /**
     * Clears the shared prefetch cache for all banners, not just this instance.
     */
    @Deprecated
    public static void clearPrefetchCache() {
        Cache.clearAll();
    }

    /**
     * Count comes from the shared cache, so it covers ads prefetched by any instance.
     */
    @Deprecated
    public static int getNumPrefetchedAds() {
        return Cache.getViewCount();
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        internalAd.setRefreshEnabled(refreshEnabled);
    }

    @Override
    public void destroyView() {
        internalAd.destroyView();
    }

    public int getBannerAdRefreshSeconds() {
        return internalAd.getBannerAdRefreshSeconds();
    }

    public String getWinningAuctionId() {
        return internalAd.getWinningAuctionId();
    }

    @Override
    public String getWinningPartnerName() {
        return internalAd.getWinningPartnerName();
    }

    @Override
    public boolean isReady() {
        return internalAd.isReady();
    }

    public void loadAd(AdRequest adRequest) {
        loadAd(adRequest, null);
    }

    public void onPause() {
        internalAd.onPause();
    }

    public void onResume() {
        internalAd.onResume();
    }

    public void setAdListener(LVDOBannerAdListener eventListener) {
        internalAd.setAdListener(eventListener);
    }

    public void setAdSize(AdSize adSize) {
        internalAd.setAdSize(adSize);
    }

    public void setBannerAdRefreshSeconds(int refreshSeconds) {
        internalAd.setBannerAdRefreshSeconds(refreshSeconds);
    }

    public boolean hasLoadedAd() {
        return internalAd.hasLoadedAd();
    }

    public boolean isAdaptive() {
        return internalAd.isAdaptive();
    }

    public void loadAd(AdRequest adRequest, String placementType) {
        internalAd.load(adRequest, placementType);
    }
}
