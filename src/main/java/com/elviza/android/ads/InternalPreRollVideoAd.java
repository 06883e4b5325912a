/*
 * Loads and shows a preroll video ad through a mediation manager, taking one of two paths chosen
 * by ad size. Full-screen sizes (auto height plus fill width) register a local broadcast receiver
 * and start ChocolatePrerollActivity. The receiver then turns the broadcast event strings into
 * listener callbacks. Other sizes are throttled to one load every two seconds across all
 * instances. They either reuse this instance's ready ad, take a ready ad from a static cache keyed
 * by placement and size, or start a new mediation load. Only the embedded path is handled by show,
 * pause, resume and destroyView.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class InternalPreRollVideoAd implements ChocolatePlatformAd
{
    private static final String TAG = "PreRollVideoAd";

    /**
     * Static and shared by every instance and by prefetchAd, keyed "preroll/" + placement + "/" +
     * adSize.toString(). Hashtable synchronizes each single call, and loadAd removes an entry once
     * it takes it.
     */
    private static final Map<String, LVDOPreRollAd> adCache = new Hashtable<>();
    private Context context;
    private PrerollMediationManager mediationManager;
    private AdRequest adRequest;
    private AdSize adSize;
    private String placement;
    /**
     * Wall-clock milliseconds after which the ad counts as expired; 0 means no expiry is set, so
     * isExpired returns false.
     */
    private long expiryTime = 0;
    private PrerollAdListener listener;
    /**
     * Static, so the two-second throttle in loadAd spans every instance, not just this one.
     */
    private static long lastLoadTime = 0;
    /**
     * Set by prefetchAd and cleared by each fresh mediation load in loadAd; while true, taking an
     * ad from the cache fires no RECYCLED tracking event.
     */
    private static boolean prefetched = false;
    /**
     * Set when show starts, which makes isReady false, so a loaded ad can be shown at most once
     * until the next fresh load or cache hit.
     */
    private boolean shown;
    private LVDOPreRollAd ad;
    /**
     * Registered only by startFullScreenPreroll and fed by the full-screen activity's local
     * broadcasts.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            ChocolateLogger.d(TAG, "onReceive ");

            // The broadcast may arrive on any thread; hopping to the UI thread makes every
            // listener callback run there.
            LVDOAdUtil.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    String eventPayload = intent.getStringExtra(LVDOAdUtil.localBroadcastMessage);
                    ChocolateLogger.i(TAG, eventPayload + "");
                    triggerListener(eventPayload);

                    // Close and Fail end the full screen session. triggerListener already
                    // unregisters on these events, and a second unregister finds nothing to
                    // remove.
                    if (eventPayload.equals("Close") || eventPayload.equals("Fail"))
                    {
                        unregisterReceiver();
                    }

                }
            });
        }

    };

    /**
     * Initializes Chocolate with the context, keeps the given ad view and makes it fill and center
     * in a RelativeLayout parent.
     */
    public InternalPreRollVideoAd(final Context context, final LVDOPreRollAd ad)
    {
        Chocolate.initialize(context);
        this.context = context;
        this.ad = ad;
        setCenteredLayoutParams(ad);
    }

    /**
     * Returns the live static map itself, so changes made by callers affect every instance.
     */
    public static Map getAdCache()
    {
        return InternalPreRollVideoAd.adCache;
    }

    /**
     * The receiver is kept, so a later full screen load on the same instance registers it again.
     */
    private void unregisterReceiver()
    {
        // Does nothing without a context; any exception from unregistering is logged and
        // swallowed, so callers may unregister more than once.
        if (this.receiver != null && this.context != null)
        {
            try
            {
                LocalBroadcastManager.getInstance(this.context).unregisterReceiver(receiver);
                ChocolateLogger.d(TAG, "unregisterReceiver()");
            }
            catch (Exception e)
            {
                ChocolateLogger.e(TAG, "Exception : " + e);
            }
        }
    }

    /**
     * Maps event strings to listener callbacks, passing a null view and error code 0 for Fail.
     * Unknown strings are ignored, and so is every event when no listener is set. Fail and Close
     * also unregister the receiver.
     */
    private void triggerListener(String eventPayload)
    {
        ChocolateLogger.d(TAG, "triggerListener() " + eventPayload);

        if (listener != null)
        {
            switch (eventPayload)
            {
                case "Fail":
                    listener.onPrerollAdFailed(null, placement, 0);
                    unregisterReceiver();
                    break;
                case "Load":
                    listener.onPrerollAdShown(null, placement);
                    break;
                case "Close":
                    listener.onPrerollAdCompleted(null, placement);
                    unregisterReceiver();
                    break;
                case "Click":
                    listener.onPrerollAdClicked(null, placement);
                    break;
                case "ShownError":
                    listener.onPrerollAdShownError(null, placement);
                    break;
                default:
            }
        }
    }

    /**
     * Clears the mediation manager on the UI thread if the ad is not ready.
     * Does nothing for full screen prerolls.
     */
    @Override
    public void destroyView()
    {
        // The null check comes first because isFullScreenSize dereferences adSize, which stays
        // null until the first embedded load.
        if (adSize == null || isFullScreenSize(adSize))
            return;

        LVDOAdUtil.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only an ad that is not ready (no winner, expired or already shown) is cleared,
                // so a loaded ad still waiting to be shown survives destroyView.
                if (!isReady())
                {
                    if (mediationManager != null)
                    {
                        try
                        {
                            mediationManager.clear();
                        }
                        catch (Exception e)
                        {
                            ChocolateLogger.e(TAG, "destroyView failed", e);
                        }
                    }
                }

            }
        });
    }

    /**
     * Call to pause a playing video in the video view.
     * Returns immediately if in full-screen mode.
     */
    public void pause()
    {
        // ignore if full screen prerolls.
        if (adSize == null || isFullScreenSize(adSize))
            return;

        // Before a load finishes, no winner exists, so pause and resume are silent no-ops.
        if (mediationManager == null || mediationManager.winner == null)
            return;

        mediationManager.winner.onPause();
    }

    @Override
    public String getWinningPartnerName()
    {
        // An empty name before any load, which isReady treats as no winner.
        return mediationManager != null ? mediationManager.getWinnerName() : "";
    }

    /**
     * Call to resume a paused video in the video view.
     * Returns immediately if in full-screen mode.
     */
    public void resume()
    {
        // ignore if full screen prerolls.
        if (adSize == null || isFullScreenSize(adSize)) return;

        if (mediationManager == null || mediationManager.winner == null)
            return;

        this.mediationManager.winner.onResume();
    }

    /**
     * Resets the expiry of the InternalPreRollVideoAd to one hour from the current time.
     */
    public void resetExpiry()
    {
        // A call at time t sets t + 3,600,000 ms; isExpired then turns true strictly after that
        // moment.
        expiryTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(60);
    }

    private boolean isExpired()
    {
        return (expiryTime != 0 && System.currentTimeMillis() > expiryTime);
    }

    @Override
    public boolean isReady()
    {
        if (mediationManager == null)
            return false;

        // All three must hold: a winner name is set, the ad has not expired, and it has not been
        // shown yet.
        return !TextUtils.isEmpty(mediationManager.getWinnerName()) && !isExpired() && !shown;
    }

    public long getExpiryTime()
    {
        return this.expiryTime;
    }

    public PrerollMediationManager getMediationManager()
    {
        return this.mediationManager;
    }

    public Mediator getMediator()
    {
        // Null until a manager exists and has picked a winner.
        if (this.mediationManager != null && this.mediationManager.winner != null)
            return this.mediationManager.winner;

        return null;
    }

    /**
     * Shows the preloaded ad. Does nothing for full screen prerolls.
     */
    public void show()
    {

        if (adSize == null || isFullScreenSize(adSize))
            return;

        // Expiry is checked before readiness, so an expired ad reports code 11 and notifies the
        // manager rather than falling into the generic not-ready codes.
        if (this.isExpired())
        {
            if (mediationManager != null)
            {
                mediationManager.onAdExpired();
            }
            if (listener != null)
            {
                listener.onPrerollAdFailed(ad, placement, 11);
            }
            return;
        }

        if (!this.isReady())
        {
            ChocolateLogger.e(TAG, "Ad not ready. winner: [" + this.getWinningPartnerName() + "] "
                    + " isExpired? " + this.isExpired()
                    + " manager: " + mediationManager + " this: " + this
                    + " expireDate: " + new Date(this.expiryTime)
                    + " isAlreadyShown: " + shown);
            if (listener != null)
            {
                // Expiry is already ruled out here, so not-ready means either already shown (code
                // 7) or no winner yet (code 3).
                if (shown)
                {
                    listener.onPrerollAdFailed(ad, placement, 7);
                }
                else
                {
                    listener.onPrerollAdFailed(ad, placement, 3);
                }
            }
            return;
        }

        try
        {
            // shown is set before the call, so even if showPrerollAd throws, the ad stays not
            // ready and the failure is reported with code 6.
            shown = true;
            mediationManager.showPrerollAd();

        }
        catch (Exception e)
        {
            ChocolateLogger.e(TAG, "PreRoll not good", e);
            if (listener != null)
            {
                listener.onPrerollAdFailed(ad, placement, 6);
            }
        }
    }

    /**
     * Makes the view fill its parent and centers it.
     */
    private void setCenteredLayoutParams(View view)
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        view.setLayoutParams(params);
    }

    private static boolean isFullScreenSize(AdSize adSize)
    {
        // Both flags must be set; an ad with auto height but no fill width, for example, takes the
        // embedded path.
        return (adSize.isAutoHeight() && adSize.isFillWidth());
    }

    /* LOAD STARTS */

    public void loadAd(final AdRequest adRequest, AdSize adSize, final String placement, final PrerollAdListener callback)
    {
        // The full-screen path skips the throttle, the readiness check and the cache. placement is
        // stored first because startFullScreenPreroll puts this.placement into the intent.
        if (isFullScreenSize(adSize))
        {
            this.placement = placement;
            startLoad(adRequest, adSize, callback);
            return;
        }

        // Example: loads at t and t+1500 ms; the second fails with code 5 and lastLoadTime stays
        // t, while a load at t+2500 passes. A gap of exactly 2000 ms also fails.
        if (System.currentTimeMillis() - lastLoadTime > 2 * 1000)
        {
            lastLoadTime = System.currentTimeMillis();
        }
        else
        {
            ChocolateLogger.w(TAG, "loadAd called too quickly from previous loadAd");
            if (callback != null)
            {
                callback.onPrerollAdFailed(this.ad, placement, 5);
            }
            return;
        }

        // Stored before the readiness check, so show, pause and resume use the size from the
        // latest load that passed the throttle.
        this.adRequest = adRequest;
        this.adSize = adSize;

        // An unshown, unexpired winner is reported as loaded again and tracked as RECYCLED;
        // listener and placement are kept from the earlier load.
        if (this.isReady())
        {
            if (callback != null)
            {
                LVDOAdUtil.fireTrackEvent(this.mediationManager.winner, LVDOConstants.LVDOAdStatus.RECYCLED.getStatusName());
                callback.onPrerollAdLoaded(this.ad, placement);
            }
            return;
        }

        // Events from the mediation manager are rewrapped so the caller always receives this
        // instance's ad rather than the view passed by the mediator.
        listener = new PrerollAdListener()
        {
            @Override
            public void onPrerollAdLoaded(View view, String placement)
            {
                if (callback != null)
                    callback.onPrerollAdLoaded(getAd(InternalPreRollVideoAd.this), placement);
            }

            @Override
            public void onPrerollAdFailed(View view, String placement, int errorCode)
            {
                if (callback != null)
                    callback.onPrerollAdFailed(getAd(InternalPreRollVideoAd.this), placement, errorCode);
            }

            @Override
            public void onPrerollAdShown(View interstitialView, String placement)
            {
                if (callback != null)
                    callback.onPrerollAdShown(getAd(InternalPreRollVideoAd.this), placement);
            }

            @Override
            public void onPrerollAdShownError(View interstitialView, String placement)
            {
                if (callback != null)
                    callback.onPrerollAdShownError(getAd(InternalPreRollVideoAd.this), placement);
            }

            @Override
            public void onPrerollAdCompleted(View interstitialView, String placement)
            {
                if (callback != null)
                    callback.onPrerollAdCompleted(getAd(InternalPreRollVideoAd.this), placement);
            }

            @Override
            public void onPrerollAdClicked(View interstitialView, String placement)
            {
                if (callback != null)
                    callback.onPrerollAdClicked(getAd(InternalPreRollVideoAd.this), placement);
            }
        };

        // The key must match the one used when the entry was stored, including adSize.toString().
        LVDOPreRollAd cachedAd = adCache.get("preroll/" + placement + "/" + adSize.toString());
        boolean cached = cachedAd != null && cachedAd.isReady();
        // A cached ad is used only when it is ready and either no request was given or the request
        // matches its winning partner.
        if (cached && listener != null && (this.adRequest == null || adRequest.matchesPartner(cachedAd.getWinningPartnerName())))
        {
            ChocolateLogger.i(TAG, "loadAd() found cached ad: " + cachedAd.getWinningPartnerName()
                    + " key: " + "preroll/" + placement + "/" + adSize.toString());
            // The cached ad's manager is adopted and pointed at this instance's listener and ad
            // view, so its later events reach this caller.
            setMediationManager(cachedAd.getMediationManager());

            mediationManager.setListener(listener);
            mediationManager.setPreRollAd(ad);

            // The cached ad's timestamp becomes the expiry bound as is, and shown is cleared, so
            // isReady now depends on that manager's winner.
            this.expiryTime = cachedAd.getAdTimestamp();
            this.shown = false;
            this.placement = placement;
            // Removing the entry stops a second instance from adopting the same manager.
            adCache.remove("preroll/" + placement + "/" + adSize.toString());

            if (!prefetched)
            {
                // do not track in prefetch
                LVDOAdUtil.fireTrackEvent(this.mediationManager.winner, LVDOConstants.LVDOAdStatus.RECYCLED.getStatusName());
            }
            listener.onPrerollAdLoaded(ad, placement);
            return;
        }

        this.placement = placement;
        // A fresh load clears shown and expiry so readiness depends only on the new winner.
        // Clearing prefetched makes later cache hits fire RECYCLED tracking.
        prefetched = false;
        shown = false;
        expiryTime = 0;
        mediationManager = new PrerollMediationManager(context, ad);
        // Results come back through listener, which forwards them to the caller with this
        // instance's ad.
        mediationManager.loadAd(this.context, this.adRequest, this.adSize, placement, listener);
    }

    private void startLoad(AdRequest adRequest, AdSize adSize, PrerollAdListener callback)
    {
        this.adRequest = adRequest;
        this.adSize = adSize;
        // The caller's callback is stored without wrapping, so full-screen events reach it with a
        // null view from triggerListener.
        this.listener = callback;

        startFullScreenPreroll();
    }

    private void startFullScreenPreroll()
    {
        try
        {

            // A failure here is reported to the listener as a failed show (6).
            ChocolateLogger.i(TAG, "startFullScreenPrerollActivity");

            // The receiver is registered before the activity starts, so an event the activity
            // broadcasts right away is not missed.
            LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver,
                    new IntentFilter(LVDOConstants.CHOCOLATE_BROADCAST_ACTION));

            Intent intent = new Intent(this.context, ChocolatePrerollActivity.class);
            intent.putExtra(LVDOConstants.EXTRA_CHOCOLATE_AD_REQUEST, adRequest);
            intent.putExtra(LVDOConstants.EXTRA_CHOCOLATE_AD_PLACEMENT, placement);
            this.context.startActivity(intent);

            // Turning off the transition animation needs an Activity; other contexts start the
            // activity with the default transition.
            if (this.context instanceof Activity)
            {
                ((Activity) this.context).overridePendingTransition(0, 0);
            }

        }
        catch (Throwable e)
        {
            ChocolateLogger.e(TAG, "", e);
            if (listener != null)
            {
                listener.onPrerollAdFailed(ad, placement, 6);
            }
        }
    }

    /**
     * Sets prefetched, then returns early when the cache already holds a ready ad for this
     * placement and size. Otherwise it starts a load on a new LVDOPreRollAd whose manager runs in
     * prefetch mode, with a listener that only logs failures.
     */
    public static void prefetchAd(Context context, AdRequest adRequest, String placement, AdSize adSize)
    {
        prefetched = true;

        LVDOPreRollAd cachedAd = adCache.get("preroll/" + placement + "/" + adSize.toString());
        boolean cached = (cachedAd != null && cachedAd.isReady());
        if (cached)
        {
            ChocolateLogger.i(TAG, "prefetch() preroll ad already in cache: "
                    + cachedAd.getWinningPartnerName()
                    + " key: " + "preroll/" + placement + "/" + adSize.toString());

            return;
        }

        PrerollAdListener prefetchListener = new PrerollAdListener()
        {
            @Override
            public void onPrerollAdLoaded(View view, String placement)
            {
            }

            @Override
            public void onPrerollAdFailed(View view, String placement, int errorCode)
            {
                ChocolateLogger.i(TAG, "prefetch() preroll ad failed: " + errorCode);
            }

            @Override
            public void onPrerollAdShown(View interstitialView, String placement)
            {
            }

            @Override
            public void onPrerollAdShownError(View interstitialView, String placement)
            {
            }

            @Override
            public void onPrerollAdCompleted(View interstitialView, String placement)
            {
            }

            @Override
            public void onPrerollAdClicked(View interstitialView, String placement)
            {
            }
        };

        LVDOPreRollAd preRollAd = new LVDOPreRollAd(context);
        preRollAd.setMediationManager(new PrerollMediationManager(context, preRollAd));
        preRollAd.getMediationManager().setPrefetch(true);
        // The placement argument is not passed to the load; only the cache key lookups above use
        // it.
        preRollAd.getMediationManager().loadAd(context, adRequest, adSize, null, prefetchListener);
    }

    /**
     * Static accessors taking an instance give other code in the package access to private state
     * without instance methods.
     */
    public static LVDOPreRollAd getAd(InternalPreRollVideoAd internalObj)
    {
        return internalObj.ad;
    }

    public static void clearCache()
    {
        // Clears entries for every placement and size at once, including ads other instances have
        // not yet taken.
        if (InternalPreRollVideoAd.adCache != null)
            InternalPreRollVideoAd.adCache.clear();
    }

    public void setMediationManager(PrerollMediationManager mediationManager)
    {
        this.mediationManager = mediationManager;
    }

    /**
     * Lets package code end a full-screen session's receiver registration from outside the
     * instance.
     */
    public static void releaseReceiver(InternalPreRollVideoAd internalObj)
    {
        internalObj.unregisterReceiver();
    }

    public static PrerollAdListener getListener(InternalPreRollVideoAd internalObj)
    {
        return internalObj.listener;
    }

    public static String getPlacement(InternalPreRollVideoAd internalObj)
    {
        return internalObj.placement;
    }

    public static PrerollMediationManager getMediationManager(InternalPreRollVideoAd internalObj)
    {
        return internalObj.mediationManager;
    }




}
