package com.elviza.android.ads;

import android.content.Context;
import android.text.TextUtils;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class InternalInterstitialAd implements ChocolatePlatformAd {

    private static final String TAG = "InternalInterstitialAd";

    private final LVDOInterstitialAd interstitialAd;
    private final Context context;
    private InterstitialMediationManager mediationManager;
    private final LVDOInterstitialAdListener clientListener;
    private LVDOInterstitialAdListener internalListener;
    /**
     * Shared by every instance, so the 2000 ms rate limit in loadWithCache applies across all
     * interstitials. It is reset to 0 on dismiss or failure so the next load is never throttled.
     */
    private static long lastRequestTime;
    /**
     * Process-wide store of loaded interstitials keyed by buildCacheKey, so a key holds at most
     * one ad and a later put replaces the earlier one. Hashtable synchronizes each call, but a get
     * followed by a remove is not atomic.
     */
    private static final Map<String, LVDOInterstitialAd> cache = new Hashtable<>();
    private String placement;
    private boolean shown;
    private int orientation;
    /**
     * Static and set by prefetch, so a later load that picks the prefetched ad from the cache
     * skips the RECYCLED tracking event. It is cleared once any load falls through to a fresh
     * request.
     */
    private static boolean prefetching;

    /**
     * Epoch millis after which the loaded ad counts as expired; 0 means no expiry.
     */
    private long expiryTime;

    public InternalInterstitialAd(Context context, LVDOInterstitialAdListener listener, LVDOInterstitialAd ad) {

        Chocolate.initialize(context);
        this.interstitialAd = ad;
        this.context = context;
        // Captured at construction but read again in loadWithCache, because the device may have
        // rotated between creation and load.
        this.orientation = this.context.getResources().getConfiguration().orientation;
        this.clientListener = listener;
    }

    @Override
    public void destroyView() {
        // for interstitial we don't really have a view to destroy
        // but destroy all view related stuff from memory
        // but not if we are trying to show interstitial

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Keeps a ready, unshown ad alive, so destroying the view never discards an ad
                // that is waiting to be shown.
                if(!isReady() && mediationManager != null) {
                    try {
                        mediationManager.clear();
                    } catch (Exception e) {
                        ChocolateLogger.e(TAG, "mediationManager.clear() failed ", e);
                    }
                    
                    mediationManager = null;
                }
            }
        });
    }

    @Override
    public String getWinningPartnerName() {
        return mediationManager != null ? mediationManager.getWinnerName() : "";
    }

    @Override
    public boolean isReady() {
        try {
            return mediationManager != null &&
                    mediationManager.winner != null &&
                    mediationManager.winner.isAdReadyToShow()
                    && !isExpired()
                    && ! TextUtils.isEmpty(getWinningPartnerName())
                    && !shown;
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "isReady() failed: " + e);
        }

        return false;
    }

    /**
     * Show the ad
     */
    public void show() {

        // An instance shows at most once; a second call reports error 7 instead of showing again.
        if(shown) {
            if(internalListener != null) {
                internalListener.onInterstitialFailed(interstitialAd, placement, 7);
            }
            return;
        }

        boolean eligibleShow = !TextUtils.isEmpty(getWinningPartnerName());
        // An expired ad is reported to the manager and fails with 11; it is never shown.
        if (eligibleShow && isExpired()) {
            mediationManager.onAdExpired();
            if(internalListener != null) {
                internalListener.onInterstitialFailed(interstitialAd, placement, 11);
            }
            return;
        }

        if(eligibleShow) {
            try {
                // Set before the call, so if showInterstitial throws, the ad still counts as shown
                // and later show() calls fail with 7.
                shown = true;
                mediationManager.showInterstitial();
                // ok
                return;
            } catch(Exception e) {
                ChocolateLogger.e(TAG, "show() interstitial failed" , e);
            }
        }

        // Reached when there is no winning partner or showing threw; both report error 3.
        ChocolateLogger.e(TAG, "Could not show interstitial ad.  winning partner -> " + getWinningPartnerName());
        if(internalListener != null) {
            internalListener.onInterstitialFailed(interstitialAd, placement, 3);
        }
    }

    /**
     * Checks the cache to see if the passed in ad exists in the map.
     * If so, will return that ad
     *
     * @param placement - Placement that was used to load the ad
     * @param orientation - Orientation (Portrait or landscape) that was used to load the ad
     * @param isAppOpenAd - whether the ad is an app open ad
     * @return ad - Ad that was loaded in a previous request or null if we failed to find it
     */
    public static LVDOInterstitialAd lookupCachedAd(String placement, int orientation, boolean isAppOpenAd) {

        return getCachedAd(placement, orientation, isAppOpenAd);
    }

    /**
     * With expiryTime set to 1,000,000, the ad counts as expired from time 1,000,001 onward.
     */
    private boolean isExpired() {
        // no timestamp means we always show the ad if we have it
        return expiryTime != 0 && System.currentTimeMillis() > expiryTime;
    }

    public void pause() {
        if (mediationManager != null) {
            try {
                mediationManager.pause();
            } catch (Exception ex) {
                ChocolateLogger.e(TAG, "pause() failed", ex);
            }
        }
    }

    public void resume() {
        if (mediationManager != null) {
            try {
                mediationManager.resume();
            } catch (Exception ex) {
                ChocolateLogger.e(TAG, "resume() failed", ex);
            }
        }
    }

    /**
     * Makes the ad expire 3,600,000 ms from now.
     */
    public void startExpiryTimer() {
        // ad expires after 1 hour
        expiryTime = TimeUnit.MINUTES.toMillis(60) + System.currentTimeMillis();
    }

    /**
     * Adds the interstitial to the cache.  The ad will be put in the cache using a key
     * based on the ad's placement and current orientation (portrait / landscape)
     * <p>
     * Note that only 1 interstitial can be in the cache in any placement at a time.  If this
     * method is called more than once for the same placement and orientation, only the last
     * ad placed in the cache with be kept.
     *
     * @param ad        - Ad to put in the cache
     * @param placement - Placement string
     */
    public static void cacheAd(final LVDOInterstitialAd ad, String placement, int currOrientation,
                               final boolean isAppOpenAd) {

        putCachedAd(ad, placement, currOrientation, isAppOpenAd);
    }

    /**
     * Caches the ad or starts the load
     */
    private void loadWithCache(AdRequest adRequest, String placement) {

        // rate limit ad requests
        if (System.currentTimeMillis() - lastRequestTime <= 2000L) {
            if (internalListener != null) {
                internalListener.onInterstitialFailed(interstitialAd,
                        placement, 5);
            }
            return;
        }

        lastRequestTime = System.currentTimeMillis();



        // not loaded. see if we have one in the cache that's ready to go
        // will re-use existing mediation manager

        if (isReady()) {

            if(internalListener != null) {
                LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.LVDOAdStatus.RECYCLED.getStatusName());
                internalListener.onInterstitialLoaded(interstitialAd, placement);
            }
            return;
        }


        // Reads the orientation again so the cache key matches the current screen orientation.
        orientation = context.getResources().getConfiguration().orientation; // recalculate it!
        LVDOInterstitialAd ad = getCachedAd(placement, orientation, adRequest.isAppOpenAdRequest());
        if (ad != null && ad.isReady()) {
            // compare it with the requesting partners
            if (internalListener != null) {
                ChocolateLogger.i(TAG, "loadAd. found cached ad: " + ad.getWinningPartnerName() + " key: " +
                        buildCacheKey(placement, orientation, adRequest.isAppOpenAdRequest()));
                // A cached ad is adopted only if its winning partner is allowed by this request;
                // otherwise a fresh load follows.
                if (adRequest.matchesPartner(ad.getWinningPartnerName())) {
                    this.mediationManager = ad.getMediationManager();
                    this.mediationManager.setListener(internalListener);
                    // Inherits the cached ad's timestamp as the expiry, so the cached ad keeps its
                    // original deadline.
                    expiryTime = ad.getAdTimestamp();
                    shown = false;
                    this.placement = placement;

                    // we are good to go using cached ad
                    removeCachedAd(placement, orientation, adRequest.isAppOpenAdRequest());
                    // The cached mediator may hold the context of the instance that loaded it; it
                    // is rebound to this one.
                    this.mediationManager.winner.mContext = context;
                    if (!InternalInterstitialAd.prefetching) {
                        LVDOAdUtil.fireTrackEvent(mediationManager.winner,
                                LVDOConstants.LVDOAdStatus.RECYCLED.getStatusName());
                    }
                    internalListener.onInterstitialLoaded(interstitialAd, placement);
                    return;
                }
            }
        }

        this.placement = placement;
        // Clears the prefetch flag for all instances before starting a real load, and resets
        // per-load state so the new ad starts unshown with no expiry.
        InternalInterstitialAd.prefetching = false;
        shown = false;
        expiryTime = 0;
        // could not use cached ad or no similar ad was found. fall through and make a request
        mediationManager = new InterstitialMediationManager(context, this.interstitialAd);
        this.mediationManager.loadWithListener(context, adRequest, placement, internalListener);
    }

    /**
     * Key format: "interstitial/<placement>[/<orientation>][/appOpenAd]". For example, placement
     * "p" with orientation 1, the orientation flag on and an app-open ad gives
     * "interstitial/p/1/appOpenAd". When the flag is off, both orientations share one key.
     */
    private static String buildCacheKey(String placement, int currOrientation, boolean isAppOpenAd) {

        StringBuilder sb = new StringBuilder("interstitial" + "/" + placement);
        if(ElvizaInternal.orientationCacheEnabled) {
            sb.append('/').append(currOrientation);
        }

        if(isAppOpenAd) {
            sb.append("/appOpenAd");
        }

        return sb.toString();
    }

    /**
     * Return a key based on the placement and orientation
     */
    public static String getCacheKey(String placement, int currOrientation, boolean isAppOpenAd) {

        return buildCacheKey(placement, currOrientation, isAppOpenAd);
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    /**
     * Retrieve an ad from the cache.
     *
     * @param placement - Placement that was used to load the ad
     * @param orientation - Orientation (Portrait or landscape) that was used to load the ad
     * @return Ad that was previously saved or null if it was not in the cache
     */
    private static LVDOInterstitialAd getCachedAd(String placement, int orientation, boolean isAppOpenAd) {

        return cache.get(buildCacheKey(placement, orientation, isAppOpenAd));
    }

    /**
     * Remove an ad from the cache.
     */
    private static void removeCachedAd(String placement, int orientation, boolean isAppOpenAd) {

        cache.remove(buildCacheKey(placement, orientation, isAppOpenAd));
    }

    /**
     * Uses the current device orientation, so an ad cached under the other orientation is not
     * found while orientation keys are enabled.
     */
    public static boolean isCached(Context context, String placement, boolean isAppOpenAd) {
        return cache.containsKey(buildCacheKey(placement, context.getResources().getConfiguration().orientation, isAppOpenAd));
    }

    /**
     * Add an ad to the cache
     *
     * @param ad        - Ad to put in the cache
     * @param placement - Placement that was used to load the ad
     * @param orientation   - Orientation (portrait or landscape) the ad was loaded in
     */
    private static void putCachedAd(LVDOInterstitialAd ad, String placement,
                                    int orientation, boolean isAppOpenAd) {
        cache.put(buildCacheKey(placement, orientation, isAppOpenAd), ad);
    }

    /**
     * Used to load a new interstitial ad.
     *
     * @param placement The placement ID
     */
    public void loadAd(final AdRequest request, final String placement) {
        // The listener is built before the consent check, so failures reported from the callback
        // reach the client.
        initInternalListener(request.isAppOpenAdRequest());
        GDPRUtil.fetchStoredGdprStatus(context, new GDPRUtil.GDPRStatusListener() {
            @Override
            public void onGDPRStatus(int status) {
                // Only consent status 0 lets the load proceed; any other value fails with 12 and
                // is tracked.
                if(status == 0) {
                    startLoad(InternalInterstitialAd.this, request, placement);
                } else {
                    if (internalListener != null) {
                        internalListener.onInterstitialFailed(interstitialAd, placement,
                                12);
                    }

                    TrackingHelper.trackGdpr(context, status);
                }
            }
        });
    }

    public void setMediationManager(InterstitialMediationManager manager) {
        this.mediationManager = manager;
    }

    public InterstitialMediationManager getMediationManager() {
        return mediationManager;
    }

    /**
     * Prefetch an interstitial ad.
     */
    public static void prefetch(final Context context, final AdRequest request, final String placement) {

        // Set at once on the calling thread, before the runnable runs, so a load that starts in
        // between clears it again.
        InternalInterstitialAd.prefetching = true;
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ChocolateLogger.d(TAG, "interstitial prefetch.  isAppOpenAdRequest: " + request.isAppOpenAdRequest());

                // do not worry about pre-fetching if there's already a cached ads ready and it matches partner list
                int orientation = context.getResources().getConfiguration().orientation;
                LVDOInterstitialAd ad = lookupCachedAd(placement, orientation, request.isAppOpenAdRequest());
                if (ad != null && ad.isReady()) {
                    if (request.matchesPartner(ad.getWinningPartnerName())) {
                        // we already have a good ad in the cache
                        ChocolateLogger.d(TAG, "prefetch. interstitial ad already in cache: " +
                                ad.getWinningPartnerName() + " key: " + getCacheKey(placement, context.getResources().getConfiguration().orientation,
                                request.isAppOpenAdRequest()));
                        return;
                    } else {
                        ChocolateLogger.d(TAG, "prefetch. " + ad.getWinningPartnerName() + " in cache, but not qualified in partner list");
                    }
                }

                // The prefetched ad goes into the cache, where a later load finds it.
                LVDOInterstitialAdListener fillerListener = new LVDOInterstitialAdListenerImpl() {

                    @Override
                    public void onInterstitialLoaded(LVDOInterstitialAd aAd, String aPlacement) {
                        cacheAd(aAd, placement, orientation, request.isAppOpenAdRequest());
                    }
                };

                LVDOInterstitialAd interstitialAd = new LVDOInterstitialAd(context, null);
                interstitialAd.setMediationManager(new InterstitialMediationManager(context, interstitialAd));
                // Marks the manager as loading in the background for prefetch.
                interstitialAd.getMediationManager().setPrefetch(true);
                interstitialAd.getMediationManager().loadWithListener(context, request, placement, fillerListener);
            }
        });
    }

    private void initInternalListener(boolean isAppOpenAd) {
        this.internalListener = new LVDOInterstitialAdListener() {

            @Override
            public void onInterstitialLoaded(LVDOInterstitialAd aAd, String aPlacement) {

                if (clientListener != null) {
                    clientListener.onInterstitialLoaded(interstitialAd, aPlacement);
                }
            }

            @Override
            public void onInterstitialClicked(LVDOInterstitialAd aAd, String aPlacement) {

                if (clientListener != null) {
                    clientListener.onInterstitialClicked(interstitialAd, aPlacement);
                }
            }

            @Override
            public void onInterstitialShown(LVDOInterstitialAd aAd, String aPlacement) {

                if (clientListener != null) {
                    clientListener.onInterstitialShown(interstitialAd, aPlacement);
                }
            }

            @Override
            public void onInterstitialDismissed(LVDOInterstitialAd aAd, String aPlacement) {

                // Resets the rate limit so the prefetch and the client's next load after dismissal
                // are not rejected.
                lastRequestTime = 0;
                if (clientListener != null) {
                    clientListener.onInterstitialDismissed(interstitialAd, aPlacement);
                }
                // try to pre-request the next ad
                prefetch(context, mediationManager != null ?
                        mediationManager.adRequest :
                        new AdRequest(context), aPlacement);
            }

            @Override
            public void onInterstitialFailed(LVDOInterstitialAd aAd, String aPlacement, int error) {

                // Resets the rate limit after a failure, including one from the rate limit itself,
                // so a retry can go through.
                lastRequestTime = 0;
                if (clientListener != null) {
                    clientListener.onInterstitialFailed(interstitialAd, aPlacement, error);
                }
                // try to pre-request the next ad
                prefetch(context, mediationManager != null ?
                        mediationManager.adRequest :
                        new AdRequest(context), aPlacement);
            }
        };
    }

    public static void startLoad(final InternalInterstitialAd intAd, final AdRequest adRequest, final String placement) {

        intAd.loadWithCache(adRequest, placement);
    }
}
