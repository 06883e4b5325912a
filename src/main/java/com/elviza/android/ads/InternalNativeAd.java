/*
 * Wraps one native ad's mediated load and its on-screen life. Loads from every instance go through
 * one static queue guarded by its own lock: load() enqueues and starts at once only when the queue
 * was empty, and each load's result, passed through a DecoratedListener, drops the finished entry
 * and starts the next. After a successful load, the ad view's scroll, layout and attach callbacks
 * drive checkImpression, which counts one impression and resumes or pauses the winning partner.
 * destroyView releases the mediation manager on the UI thread.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

/**
 * Internal native ad uses a queue to alleviate too many ads from being request at the same time.
 * 
 * Visibility needs to be > 50% in order for it to be considered shown
 * 
 * Once it's visible, it can call resume()
 * 
 * Once it's detached from the window, it can call pause()
 */
class InternalNativeAd implements ChocolatePlatformAd,
        ViewTreeObserver.OnScrollChangedListener,
        View.OnLayoutChangeListener,
        View.OnAttachStateChangeListener {

    private static final String TAG = "InternalNativeAd";

    /**
     * Replaced by a new instance on every startLoad and set to null by destroyView, so
     * winner-based getters fall back to "" or null between those points.
     */
    private NativeAdMediationManager mediationManager;
    private Context context;
    private NativeAd nativeAd;
    /**
     * resumed and paused together keep resumeNative and pauseNative from firing twice in a row for
     * the same state.
     */
    private boolean resumed;
    private boolean paused;
    private NativeAdListener clientListener;
    /**
     * Set once, so a later scroll or layout never reports a second impression for this ad.
     */
    private boolean impressionCounted;
    private boolean attachedToWindow;
    /**
     * When true, startLoad marks each new mediation manager as a prefetch.
     */
    private boolean mediatorFlag;
    private NativeAdListener internalListener;
    /**
     * Boxed so that null can mean no explicit interval was set; see getRefreshSeconds.
     */
    private Integer refreshSeconds;

    public InternalNativeAd(final Context context, final NativeAd nativeAd) {
        this.context = context;
        this.nativeAd = nativeAd;
        Chocolate.initialize(context);
        // even with no client listener, a load's end must start the next queued request
        internalListener = new DecoratedListener(this);
    }

    public InternalNativeAd(final Context context, final NativeAd nativeAd, NativeAdListener clientListener) {

        // Calling the first constructor first means a DecoratedListener already exists; making
        // another here gives the same behaviour, since the decorator reads owner.clientListener at
        // callback time, not at construction.
        this(context, nativeAd);
        this.clientListener = clientListener;
        if(clientListener != null) {
            internalListener = new DecoratedListener(this);
        }
    }

    public void setListener(NativeAdListener clientListener) {

        this.clientListener = clientListener;
        if(clientListener != null) {
            // we want to intercept the load call back so we can start the next queued command if there is one
            internalListener = new DecoratedListener(this);
        }
    }

    /**
     * Every outcome is posted to the UI thread; the loaded and failed callbacks also advance the
     * queue, while a click does not, because a click does not end a load.
     */
    public static class DecoratedListener implements NativeAdListener {

        public DecoratedListener(InternalNativeAd owner) {
            this.owner = owner;
        }


        @Override
        public void onNativeAdLoaded(final View view, final String placement) {
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // View listeners go on before the client hears about the load, so scroll
                        // and layout events from the client adding the view to its layout already
                        // reach checkImpression.
                        attachListeners(owner, view);
                        owner.clientListener.onNativeAdLoaded(view, placement);
                    } catch (Throwable e) {
                        // ignore client callback errors so the queue keeps going
                    }

                    // Runs after the client callback and outside its try, so a client exception or
                    // a null client listener still lets the next queued load start.
                    advanceQueue(owner);
                }
            });
        }

        @Override
        public void onNativeAdClicked(final String aPlacement) {
            ChocolateLogger.d(TAG, "clicked: " + owner.getWinningPartnerName() + " auction id: " + owner.getAuctionId());
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        owner.clientListener.onNativeAdClicked(aPlacement);
                    }
                    // ignore client callback errors
                    catch (Throwable e) {
                    }
                }
            });
        }

        @Override
        public void onNativeAdFailed(final String placement, final int error) {
            ChocolateLogger.d(TAG, "failed to load: " + ErrorCodes.getErrorDescription(error));
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        owner.clientListener.onNativeAdFailed(placement, error);
                    } catch (Throwable e) {
                        // ignore client callback errors so the queue keeps going
                    }

                    advanceQueue(owner);
                }
            });

        }

        public InternalNativeAd owner;
    }

    public static void advanceQueue(final InternalNativeAd ad) {
        ad.loadNextQueued();
    }

    /**
     * Walks the list from its end so that removing by index never shifts an entry that is still to
     * be checked. Called with null, equals never matches, so only entries older than
     * REQUEST_TIMEOUT_MS go; for example an entry queued 200000 ms ago is dropped, since 200000 is
     * more than 180000.
     */
    private void removeFromQueue(InternalNativeAd intAd) {
        try {
            if (pendingRequests.size() > 0) {
                for (int idx = pendingRequests.size() - 1; idx >= 0; idx--) {
                    Request r = pendingRequests.get(idx);
                    if (r.ad.equals(intAd)) {
                        pendingRequests.remove(idx);
                    } else if (System.currentTimeMillis() - r.timestamp > REQUEST_TIMEOUT_MS) {
                        pendingRequests.remove(idx);
                    }
                }
            }
            // something bad happened
        } catch (Throwable e) {}
    }

    /**
     * The flags change only after pause() returns, so a throwing pause leaves paused false and the
     * next visibility check tries again.
     */
    private void pauseNative() {

        try {

            pause();
            paused = true;
            resumed = false;
            ChocolateLogger.d(TAG, "native pause.  partner: " + getWinningPartnerName());
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "native pause failed: " + e);
        }
    }

    /**
     * Caller's own entry is removed first, so the head left in the list is a request that has not
     * started yet; its load runs while the lock is still held.
     */
    private void loadNextQueued() {
        synchronized (pendingRequests) {
            removeFromQueue(this);

            if (!pendingRequests.isEmpty()) {
                // issue another request
                Request r = pendingRequests.get(0);
                r.ad.startLoad();
            }
        }
    }

    private void startLoad() {

        // Each load builds a fresh manager, dropping any winner from a previous load of this ad.
        mediationManager = new NativeAdMediationManager(context);
        if(mediatorFlag) {
            mediationManager.setPrefetch(true);
        }

        // Passing internalListener rather than the client listener is what lets the end of this
        // load advance the shared queue.
        mediationManager.loadNativeAd(context, nativeAd.adRequest, nativeAd.template, nativeAd.placement, internalListener);
    }

    /**
     * Mirrors pauseNative: flags flip only once resume() has returned.
     */
    private void resumeNative() {

        try {
            resume();
            resumed = true;
            paused = false;
            ChocolateLogger.d(TAG, "native resume.  partner: " + getWinningPartnerName());
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "native resume failed: " + e);
        }
    }

    /**
     * Queued load request
     */
    public static class Request {

        public Request(long timestamp, InternalNativeAd ad) {
            this.timestamp = timestamp;
            this.ad = ad;
        }

        public InternalNativeAd ad;
        public long timestamp;
    }

    /**
     * Keep track of the active native ad requests
     */
    private final static ArrayList<Request> pendingRequests = new ArrayList<InternalNativeAd.Request>(16);

    /**
     * load() rejects only when size is above this, so with 10 entries a request is still added and
     * the queue can reach 11.
     */
    private final static int MAX_QUEUE_SIZE = 10;

    // queued requests older than 3 minutes are dropped
    private final static long REQUEST_TIMEOUT_MS = 1000 * 60 * 3;

    public static void attachListeners(final InternalNativeAd ad, final View aView) {
        ad.registerViewListeners(aView);
    }

    public void load() {

        // Locks the same list that loadNextQueued locks, so enqueueing and starting the next
        // request never interleave across instances.
        synchronized (pendingRequests) {
            // remove old requests
            removeFromQueue(null);

            if (pendingRequests.size() > MAX_QUEUE_SIZE) {
                notifyFailed(clientListener, 5);
                return;
            }

            // put in the queue
            pendingRequests.add(new Request(System.currentTimeMillis(), this));

            // A size of 1 means nothing else is loading; otherwise this request waits until an
            // earlier load's listener reaches loadNextQueued.
            if(pendingRequests.size() == 1) {
                startLoad();
            }
        }
    }

    /**
     * Posts to the UI thread so a rejected load reports failure the same way a real load failure
     * does.
     */
    private void notifyFailed(final NativeAdListener listener, final int error) {
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onNativeAdFailed(nativeAd.placement, error);
            }
        });
    }

    @Override
    public void destroyView() {
        // destroy all view related stuff from memory

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Each step has its own try so a failure destroying the winner's native view still
                // lets clear() run.
                try {

                    mediationManager.winner.destroyNative();
                } catch (Exception e) {
                    ChocolateLogger.e(TAG, "destroyView() failed 1", e);
                }

                try {

                    if (mediationManager != null) {
                        mediationManager.clear();
                    }
                } catch (Exception e) {
                    ChocolateLogger.e(TAG, "destroyView() failed 2", e);
                }

                // With the manager gone, getWinningPartnerName returns "" and isReady becomes
                // false.
                mediationManager = null;
            }
        });
    }

    /**
     * @return the name of the winning partner for this placement.
     */
    @Override
    public String getWinningPartnerName() {

        return mediationManager != null ? mediationManager.getWinnerName() : "";
    }

    @Override
    public boolean isReady() {

        // Ready as soon as a winner with a non-empty name exists; there is no expiry or shown
        // check here.
        return ! TextUtils.isEmpty(getWinningPartnerName());
    }

    private void registerViewListeners(View view) {
        try {
            // Scroll changes come from the view tree, while layout and attach changes come from
            // the view itself; all three lead to checkImpression or the attach flag.
            view.getViewTreeObserver().addOnScrollChangedListener(this);
            view.addOnLayoutChangeListener(this);
            view.addOnAttachStateChangeListener(this);
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "setViewListeners. exception: ", e);
        }
    }

    public void pause() {
        if (mediationManager != null && mediationManager.winner != null) {
            mediationManager.winner.onPause();
        }
    }

    public void resume() {
        if (mediationManager != null && mediationManager.winner != null) {
            mediationManager.winner.onResume();
        }
    }

    @Override
    public void onScrollChanged() {
        try {
            checkImpression("onScrollChanged");
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "onScrollChanged: " + e);
        }
    }

    // % of view that's visible before considering it as a valid impression
    private static final int VISIBILITY_THRESHOLD = 50;

    /**
     * Visibility is a percentage of the ad inside its parent view. The threshold test is strict,
     * so 50 percent counts as not visible while 51 counts.
     */
    private void checkImpression(String source) {

        int viewVisible;

        if ( ! ( nativeAd.getParent() instanceof View)) {
            // if it's not a view, we don't know the parent so assume it's visible
            viewVisible = 100;
        } else {
            viewVisible = LVDOAdUtil.getViewDisplayPercentage(nativeAd, (View) nativeAd.getParent());
        }

        // Needs the view attached as well as visible, so a detached view with a stale size never
        // records an impression.
        if (!impressionCounted && attachedToWindow && viewVisible > VISIBILITY_THRESHOLD) {
            impressionCounted = true;
            // fire to impression callback
            mediationManager.fireNativeAdImpression(viewVisible, source);
            ChocolateLogger.d(TAG, "checkImpression. source: " + source + " impression counted.");
        }

        // Only a detached view is paused; an attached view that scrolls below the threshold stays
        // resumed.
        if (attachedToWindow && viewVisible > VISIBILITY_THRESHOLD && !resumed) {
            // can call resume now
            resumeNative();
        } else {

            if (!attachedToWindow && !paused) {
                pauseNative();
            }
        }
    }

    @Override
    public void onLayoutChange(
            View view,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom
    ) {
        try {
            checkImpression("onLayoutChange");
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "onLayoutChange: " + e);
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {

        // The flag is set before any visibility check, so the next scroll or layout can count the
        // impression.
        attachedToWindow = true;

        // clear cache
        try {
            if (mediationManager != null && mediationManager.winner != null &&
                    mediationManager.winner.mPartner.getPartnerName() != null) {
                // Cache entries are keyed by partner name, the native size name joined with the
                // template, and the placement; the same key is removed on attach and on detach.
                View removedView = Cache.removeView(mediationManager.winner.mPartner.getPartnerName(),
                        AdSize.NATIVE.toString() + nativeAd.template, nativeAd.placement);
                ChocolateLogger.d(TAG, "onViewAttachedToWindow: " +
                        mediationManager.winner.mPartner.getPartnerName() +
                        " cache item removed: " + removedView);
            }
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "onViewAttachedToWindow: " + e);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {

        // Clearing the flag makes the next checkImpression pause the partner, unless it is already
        // paused.
        attachedToWindow = false;
        // clear cache
        try {
            if (mediationManager != null && mediationManager.winner != null &&
                    mediationManager.winner.mPartner.getPartnerName() != null) {
                View removedView = Cache.removeView(mediationManager.winner.mPartner.getPartnerName(),
                        AdSize.NATIVE.toString() + nativeAd.template, nativeAd.placement);
                ChocolateLogger.d(TAG, "onViewDetachedFromWindow: " +
                        mediationManager.winner.mPartner.getPartnerName() +
                        " cache item removed: " + removedView);
            }
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "onViewDetachedFromWindow: " + e);
        }
    }

    public String getAuctionId() {
        if (mediationManager != null && mediationManager.winner != null) {
            return mediationManager.winner.getAuctionId();
        }
        return null;
    }

    public void setMediatorFlag(boolean mediatorFlag) {
        this.mediatorFlag = mediatorFlag;
    }

    /**
     * An explicit interval wins, then the manager's refresh interval, otherwise 0.
     */
    public int getRefreshSeconds() {
        // For example, after setRefreshSeconds(30) this returns 30 whatever the manager holds;
        // with no explicit value and no manager it returns 0.
        return refreshSeconds != null ? refreshSeconds :
                mediationManager != null ? mediationManager.bannerRefreshSeconds: 0;
    }

    public void setRefreshSeconds(int refreshSeconds) {
        this.refreshSeconds = refreshSeconds;
    }
}
