/*
 * Runs the load, cache and show cycle for one rewarded ad placement on top of a
 * RewardedMediationManager, and keeps a static cache of prefetched ads that all instances share.
 * loadAd reuses this instance's ad if it is still ready. Otherwise it takes over a ready cached ad
 * whose partner the request accepts, or else starts a fresh mediation load. Fresh loads are
 * limited to one per 2 seconds across all instances. The internal listener passes each event to
 * the app's listener with this wrapper's LVDORewardedAd, caches newly loaded ads, and after a
 * dismissal or failure prefetches a replacement. Showing checks expiry and the secret key first,
 * and loadAdWithGdprCheck loads only when the stored GDPR status is 0.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.text.TextUtils;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class InternalRewardedAd implements ChocolatePlatformAd {

    private final static String TAG = "InternalRewardedAd";
    /**
     * Keyed by "rewardvideo/<adKey>", with "/<orientation>" appended when
     * ElvizaInternal.orientationCacheEnabled is set; Hashtable keeps single puts and gets
     * synchronized across the UI and load threads.
     */
    private static Map<String, LVDORewardedAd> adCache = new Hashtable<>();
    private String adKey;
    /**
     * Static, so the 2-second load throttle is shared by every instance; dismissal and failure
     * reset it to 0 so the app's next loadAd is not refused.
     */
    private static long lastLoadTime;
    /**
     * Static; prefetchAd sets it and a fresh loadAd clears it, and while it is set, taking over a
     * cached ad fires no RECYCLED tracking event.
     */
    private static boolean prefetching;
    /**
     * Read at construction and again on each loadAd that gets past the throttle; it chooses the
     * cache slot when orientation caching is enabled.
     */
    private int orientation;
    private LVDORewardedAdListener internalListener;
    /**
     * These four values are overwritten by each showRewardAd call that is not rejected for already
     * showing, before the show is attempted.
     */
    public String userId = "";
    public String secretKey = "";
    public String customData = "";
    public String extraData = "";
    private LVDORewardedAd rewardedAd;
    private Context context;
    /**
     * Set true just before the show call and not cleared by dismissal; only loadAd resets it, so
     * isReady stays false after a show until the next load.
     */
    private boolean showing;
    private RewardedMediationManager mediationManager;
    /**
     * Wall-clock milliseconds after which the ad counts as expired; 0 means no expiry.
     */
    private long expiryTime;

    public InternalRewardedAd(final Context context, final LVDORewardedAdListener listener, final LVDORewardedAd lvdoRewardedAd){
        Chocolate.initialize(context);
        this.rewardedAd = lvdoRewardedAd;
        this.context = context;
        this.orientation = context.getResources().getConfiguration().orientation;
        // Each manager this instance creates or adopts reports to this listener, which swaps in
        // this wrapper's public ad before calling the app's listener (null is allowed).
        this.internalListener = new LVDORewardedAdListener() {
            @Override
            public void onRewardedVideoCompleted(LVDORewardedAd rewardedAd, String adKey) {
                if (listener != null)
                    listener.onRewardedVideoCompleted(getRewardedAd(InternalRewardedAd.this), adKey);
            }

            @Override
            public void onRewardedVideoDismissed(LVDORewardedAd rewardedAd, String adKey){
                lastLoadTime = 0;
                if (listener != null)
                    listener.onRewardedVideoDismissed(getRewardedAd(InternalRewardedAd.this), adKey);

                // The replacement prefetch reuses the current manager's request, so its partner
                // filter carries over; with no manager it falls back to a default AdRequest for
                // the context.
                AdRequest request = null;

                if (mediationManager != null)
                    request = mediationManager.adRequest;
                else
                    request = new AdRequest(context);

                // No listener is passed, so the prefetched ad only fills the cache.
                prefetchAd(context, request, adKey, null);
            }

            @Override
            public void onRewardedVideoFailed(LVDORewardedAd rewardedAd, String adKey, int error){
                lastLoadTime = 0;
                if (listener != null)
                    listener.onRewardedVideoFailed(getRewardedAd(InternalRewardedAd.this), adKey, error);

                AdRequest request = null;

                if (mediationManager != null)
                    request = mediationManager.adRequest;
                else
                    request = new AdRequest(context);

                prefetchAd(context, request, adKey, null);
            }

            @Override
            public void onRewardedVideoLoaded(LVDORewardedAd rewardedAd, String adKey){
                LVDORewardedAd cached = getCachedAd(adKey, orientation);
                // A cached ad that is still ready is not overwritten; only an empty or stale slot
                // takes the new ad.
                if(cached == null || !cached.isReady())
                    cacheAd(rewardedAd, adKey, orientation);
                if (listener != null)
                    listener.onRewardedVideoLoaded(getRewardedAd(InternalRewardedAd.this), adKey);
            }

            @Override
            public void onRewardedVideoShown(LVDORewardedAd rewardedAd, String adKey){
                if (listener != null)
                    listener.onRewardedVideoShown(getRewardedAd(InternalRewardedAd.this), adKey);
            }

            @Override
            public void onRewardedVideoShownError(LVDORewardedAd rewardedAd, String adKey, int error){
                if (listener != null)
                    listener.onRewardedVideoShownError(getRewardedAd(InternalRewardedAd.this), adKey, error);
            }
        };
    }

    @Override
    public void destroyView() {
        // Runs on the UI thread; a ready ad is kept so it can still be shown, and only a manager
        // without a ready ad is cleared and dropped.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (!isReady()){
                    if (mediationManager != null) {
                        try {
                            mediationManager.clear();
                        } catch (Exception ex) {
                            ChocolateLogger.e(TAG, "mediationManager.clear() failed ", ex);
                        }
                        mediationManager = null;
                    }
                }
            }
        });
    }

    /**
     * Sets the expiry 60 minutes ahead: at 1,000,000 ms now, expiryTime becomes 4,600,000.
     */
    public void updateExpiry() {
        expiryTime = TimeUnit.MINUTES.toMillis(60L) +
                System.currentTimeMillis();
    }

    @Override
    public String getWinningPartnerName() {
        // An empty name stands for no winner in isReady and showRewardAd.
        return mediationManager != null ? mediationManager.getWinnerName() : "";
    }

    @Override
    public boolean isReady() {
        try {
            // All six conditions must hold, and any exception thrown while checking the winner is
            // logged and read as not ready.
            return mediationManager != null &&
                    mediationManager.winner != null &&
                    mediationManager.winner.isAdReadyToShow() &&
                    !isExpired() &&
                    !TextUtils.isEmpty(getWinningPartnerName()) &&
                    !showing;
        }catch (Exception ex){
            ChocolateLogger.e(TAG, "isReady() failed", ex);
        }

        return false;
    }

    public void showRewardAd(String secretKey, String userId, String customData, String extraData) throws IllegalArgumentException{
        // A second show while one is in progress goes through the failure path with code 7, which
        // also resets the throttle and starts a prefetch.
        if(showing){
            if (internalListener != null)
                internalListener.onRewardedVideoFailed(rewardedAd, adKey, 7);
            return;
        }

        this.userId = userId;
        this.secretKey = secretKey;
        this.customData = customData;
        this.extraData = extraData;

        // A non-empty winner name means mediationManager is non-null, because the name is ""
        // without a manager, so the calls below can dereference it.
        if(!TextUtils.isEmpty(getWinningPartnerName())){

            if(isExpired()) {
                // An expired ad is reported to the manager and then fails with code 11, which also
                // triggers a replacement prefetch.
                mediationManager.onAdExpired();

                if(internalListener!=null)
                    internalListener.onRewardedVideoFailed(rewardedAd, adKey, 11);

                return;
            }

            //check whether serve side call back set up or not.
            if(mediationManager.responseFlag && TextUtils.isEmpty(secretKey)){
                // The throw happens before showing is set, so the ad stays ready and the call can
                // be retried with a key.
                throw new IllegalArgumentException("Please enter valid secret key for getting server-to-server callback.");
            }

            try {
                // Set before the show call so isReady turns false at once; if showRewardedAd
                // throws, it stays true.
                showing = true;
                mediationManager.showRewardedAd();
                return;
            } catch (final Exception ex) {
                ChocolateLogger.e(TAG, "showRewardAd() failed", ex);
            }
        }

        // Reached when there is no winner or when showRewardedAd threw; this path reports a shown
        // error (code 3) and does not prefetch.
        ChocolateLogger.e(TAG, "Could not show rewarded ad.  winning partner -> " + getWinningPartnerName());

        if(internalListener!=null)
            internalListener.onRewardedVideoShownError(rewardedAd, adKey, 3);
    }

    /**
     * Returns null when the slot for this key and orientation is empty.
     */
    public static LVDORewardedAd getCachedAd(String adKey, int orientation){
        return findCachedAd(adKey, orientation);
    }

    private void loadAd(AdRequest request, String key){
        // Example: with lastLoadTime at 10,000, a call at 11,500 gives 1,500, which fails with
        // code 5, while a call at 12,001 passes. The timestamp is taken before it is known whether
        // the load will succeed.
        if(System.currentTimeMillis() - lastLoadTime > 2000L){
            lastLoadTime = System.currentTimeMillis();

            // An ad that is still ready is reported as loaded again with a RECYCLED event, and no
            // new request is made.
            if(isReady()){
                if(internalListener!=null) {
                    LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.LVDOAdStatus.RECYCLED.getStatusName());
                    internalListener.onRewardedVideoLoaded(rewardedAd, key);
                }
                return;
            }

            // Separate caches for each orientation
            orientation = context.getResources().getConfiguration().orientation;
            LVDORewardedAd cachedAd = findCachedAd(key, orientation);
            if(cachedAd != null && cachedAd.isReady()) {
                if(internalListener!=null) {
                    ChocolateLogger.i(TAG, "loadAd. found cached ad: " + cachedAd.getWinningPartnerName() + " key: rewardvideo/" + key);
                    // A null request accepts any cached partner; a request that rejects the cached
                    // partner falls through to a fresh load.
                    if (request == null || request.matchesPartner(cachedAd.getWinningPartnerName())) {
                        // The cached ad's manager is adopted and rebound to this wrapper's
                        // listener and public ad, so its later events reach this instance.
                        mediationManager = cachedAd.getMediationManager();
                        mediationManager.setListener(internalListener);
                        mediationManager.setRewardedAd(rewardedAd);
                        // Take over the cached ad's expiry time
                        expiryTime = cachedAd.getAdTimestamp();
                        showing = false;
                        adKey = key;
                        // Remove from cache since the mediationManager knows
                        // only about a single ad.
                        adCache.remove("rewardvideo/" + key);
                        // With orientation caching off, both removals hit the same key; with it
                        // on, the first removes the plain key and this one removes the
                        // orientation-specific key.
                        removeCachedAd(key, orientation);
                        // Refresh context
                        mediationManager.winner.mContext = context;
                        // A takeover that happens while a prefetch is marked as running is not
                        // tracked as RECYCLED.
                        if (!prefetching) {
                            LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.LVDOAdStatus.RECYCLED.getStatusName());
                        }
                        if (internalListener != null)
                            internalListener.onRewardedVideoLoaded(rewardedAd, key);
                        return;
                    }
                }
            }

            //otherwise, re-fetch ad data.
            adKey = key;
            // A fresh load clears the prefetch mark and the showing state so later takeovers and
            // readiness checks start from a clean state.
            prefetching = false;
            showing = false;
            // 0 means no expiry until the ad has loaded
            expiryTime = 0;
            // Each fresh load gets a new manager bound to this wrapper's public ad, and its events
            // come through internalListener.
            mediationManager = new RewardedMediationManager(context, rewardedAd);
            mediationManager.loadAd(request, key, internalListener);
        }else if(internalListener!=null)
            internalListener.onRewardedVideoFailed(rewardedAd, key, 5);
    }

    private boolean isExpired(){
        // Zero never expires, and the expiry moment itself still counts as valid because the
        // comparison is strictly greater.
        return expiryTime != 0
                && System.currentTimeMillis() > expiryTime;
    }

    public void pauseAd(){
        if(mediationManager!=null) {
            try {
                mediationManager.pause();
            } catch (Exception ex) {
                ChocolateLogger.e(TAG, "pause() failed", ex);
            }
        }
    }

    public void resumeAd(){
        if(mediationManager!=null) {
            try {
                mediationManager.resume();
            } catch (Exception ex) {
                ChocolateLogger.e(TAG, "resume() failed", ex);
            }
        }
    }

    /**
     * Replaces whatever is already in the slot for this key and orientation.
     */
    public static void cacheAd(LVDORewardedAd loadedAd, String adKey, int orientation) {
        putCachedAd(loadedAd, adKey, orientation);
    }

    public long getExpiry() {
        return expiryTime;
    }

    /**
     * Only swaps the reference; the listener and public ad are not rebound here.
     */
    public void setMediationManager(RewardedMediationManager mediationManager) {
        this.mediationManager = mediationManager;
    }

    public RewardedMediationManager getMediationManager() {
        return mediationManager;
    }

    private static void putCachedAd(LVDORewardedAd loadedAd, String adKey, int orientation) {
        adCache.put(buildCacheKey(adKey, orientation), loadedAd);
    }

    private static LVDORewardedAd findCachedAd(String adKey, int orientation) {
        return adCache.get(buildCacheKey(adKey, orientation));
    }

    /**
     * Example: adKey "abc" with orientation 2 gives "rewardvideo/abc/2" when orientation caching
     * is on and "rewardvideo/abc" when it is off.
     */
    private static String buildCacheKey(String adKey, int orientation) {
        StringBuilder sb = new StringBuilder("rewardvideo/"+adKey);
        if (ElvizaInternal.orientationCacheEnabled) {
            sb.append('/');
            sb.append(orientation);
        }
        return sb.toString();
    }

    private static void removeCachedAd(String adKey, int orientation) {
        adCache.remove(buildCacheKey(adKey, orientation));
    }

    /**
     * Sets the static prefetch mark at once on the calling thread, then does the cache check and
     * the load on the UI thread.
     */
    public static void prefetchAd(final Context context, final AdRequest request, final String key, final LVDORewardedAdListenerImpl listener){
        prefetching = true;
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ChocolateLogger.i(TAG, "rewarded prefetch...");
                // The orientation read when the runnable runs is used both for the lookup and for
                // storing the result, so the ad lands in the slot of the orientation at prefetch
                // time.
                int orientation = context.getResources().getConfiguration().orientation;
                LVDORewardedAd lvdoRewardedAd = getCachedAd(key, orientation);
                if (lvdoRewardedAd != null && lvdoRewardedAd.isReady()) {
                    // A null request counts as not qualified here, unlike in loadAd, so a ready
                    // cached ad is still fetched again.
                    if (request != null && request.matchesPartner(lvdoRewardedAd.getWinningPartnerName())) {
                        ChocolateLogger.i(TAG, "prefetch. rewarded ad already in cache: " + lvdoRewardedAd.getWinningPartnerName() + " key: rewardvideo/" + key);
                        return;
                    } else {
                        ChocolateLogger.i(TAG, "prefetch. " + lvdoRewardedAd.getWinningPartnerName() + " in cache, but not qualified in partner list: " + (request != null ? request.getPartnerNames() : ""));
                    }
                }

                // The optional listener hears only noOp, after either a load or a failure; other
                // events use the base implementation.
                LVDORewardedAdListener prefetchListener = new LVDORewardedAdListenerImpl() {
                    @Override
                    public void onRewardedVideoLoaded(LVDORewardedAd loadedAd, String adKey) {
                        ChocolateLogger.i(TAG, "prefetch. success: " + loadedAd.getWinningPartnerName() + " key: rewardvideo/" + adKey);
                        // Caches without checking the slot, so it overwrites any ad already stored
                        // there.
                        cacheAd(loadedAd, adKey, orientation);
                        if(listener!=null)
                            listener.noOp();
                    }
                    @Override
                    public void onRewardedVideoFailed(LVDORewardedAd ad, String adKey, int error) {
                        if(listener!=null)
                            listener.noOp();
                    }
                };

                // A standalone public ad with no listener and its own manager marked as a
                // prefetch, so nothing reaches the app.
                LVDORewardedAd prefetchAd = new LVDORewardedAd(context, null);
                prefetchAd.setMediationManager(new RewardedMediationManager(context, prefetchAd));
                prefetchAd.getMediationManager().setPrefetch(true);
                prefetchAd.getMediationManager().loadAd(request, key, prefetchListener);
            }
        });
    }

    /**
     * These static accessors return the given instance's fields, and the anonymous callback
     * classes above reach the instance through them.
     */
    public static LVDORewardedAd getRewardedAd(InternalRewardedAd ad) {
        return ad.rewardedAd;
    }

    public static int getOrientation(InternalRewardedAd ad) {
        return ad.orientation;
    }

    public static LVDORewardedAdListener getInternalListener(InternalRewardedAd ad) {
        return ad.internalListener;
    }

    public static Context getContext(InternalRewardedAd ad) {
        return ad.context;
    }

    public static RewardedMediationManager getMediationManager(InternalRewardedAd ad) {
        return ad.mediationManager;
    }

    /**
     * Returns the value it sets; passing 0 lets the next loadAd through at once.
     */
    public static long setLastLoadTime(long lastLoadTime) {
        InternalRewardedAd.lastLoadTime = lastLoadTime;
        return lastLoadTime;
    }

    /**
     * Like the instance setter, this does not rebind the listener or the public ad.
     */
    public static RewardedMediationManager setMediationManager(InternalRewardedAd ad, RewardedMediationManager mediationManager) {
        ad.mediationManager = mediationManager;
        return mediationManager;
    }

    public static void loadAd(InternalRewardedAd rewardedAd, AdRequest request, String key) {
        rewardedAd.loadAd(request, key);
    }

    /**
     * GDPR status 0 loads normally; any other status fails with code 12, records the status for
     * tracking, and skips the load.
     */
    public void loadAdWithGdprCheck(final AdRequest request, final String key) {
        GDPRUtil.fetchStoredGdprStatus(context, new GDPRUtil.GDPRStatusListener() {
            @Override
            public void onGDPRStatus(int status) {
                if (status == 0) {
                    loadAd(InternalRewardedAd.this, request, key);
                } else {
                    if (getInternalListener(InternalRewardedAd.this) != null)
                        getInternalListener(InternalRewardedAd.this).onRewardedVideoFailed(getRewardedAd(InternalRewardedAd.this),
                                key, 12);

                    TrackingHelper.trackGdpr(getContext(InternalRewardedAd.this), status);
                }
            }
        });
    }
}
