/*
 * Shows an interstitial each time the app process comes to the foreground, when app-open ads are
 * enabled. The constructor registers the object for per-activity callbacks and for the process
 * lifecycle. The activity callbacks keep ElvizaInternal.activityRef on the latest started or
 * resumed activity that is not WaitScreenActivity. The process ON_START event calls fetchAd, which
 * may open the wait screen. It then builds a fresh InterstitialAd whose listener closes the wait
 * screen, shows the ad on load and reports progress to ElvizaInternal.appOpenListener.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.ref.WeakReference;

/**
 * Constructing an instance is enough to start listening, because the constructor registers it;
 * each instance built would run its own fetchAd on every foreground.
 */
class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleEventObserver {

    private static final String logTag = "AppOpenManager";

    private final Application application;

    /**
     * Replaced on every fetchAd; the load callback calls show() on this field, so it always refers
     * to the most recent request.
     */
    private InterstitialAd interstitialAd;

    public AppOpenManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        // The process lifecycle sends ON_START once when the app as a whole becomes visible, not
        // for every activity, so fetchAd runs once per foreground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        ChocolateLogger.i(logTag, "onActivityDestroyed. activity: " + activity);
        try {
            // The reference is dropped only when the destroyed activity is the stored one, so
            // destroying a background activity keeps the one in front; any exception here is only
            // logged.
            if (ElvizaInternal.activityRef != null && ElvizaInternal.activityRef.get().equals(activity)) {
                ElvizaInternal.activityRef.clear();
                ElvizaInternal.activityRef = null;
                ChocolateLogger.i(logTag, "onActivityDestroyed. activity removed: " + activity);
            }
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "onActivityDestroyed error", e);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

        ChocolateLogger.i(logTag, "onActivityResumed. save activity: " + activity);
        // The wait screen is never stored, so getCurrentActivity keeps returning the app's own
        // screen while the wait screen is up.
        if (!(activity instanceof WaitScreenActivity)) {

            ElvizaInternal.activityRef = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        ChocolateLogger.i(logTag, "onActivityStarted. save activity: " + activity);
        if (!(activity instanceof WaitScreenActivity)) {
            // Storing on start as well as on resume sets the reference as soon as an activity
            // becomes visible.
            ElvizaInternal.activityRef = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }


    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        ChocolateLogger.i(logTag, "lifecycle Event: " + event);

        // Events are still logged when app-open ads are off, but nothing else happens.
        if (!ElvizaInternal.appOpenAdsEnabled) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            fetchAd();
        }
    }


    private void startWaitScreen() {

        // The current activity is used only while it is alive; with no activity, or one finishing
        // or destroyed, the application context is used instead.
        if (getCurrentActivity() != null && !getCurrentActivity().isFinishing() && !getCurrentActivity().isDestroyed()) {

            ChocolateLogger.i(logTag, "startWaitScreen via Activity: " + getCurrentActivity());

            Intent intent = new Intent(getCurrentActivity(), WaitScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getCurrentActivity().startActivity(new Intent(getCurrentActivity(), WaitScreenActivity.class));


        } else {

            ChocolateLogger.w(logTag, "startWaitScreen via Application context");

            // Starting from a non-activity context requires a new task.
            Intent intent = new Intent(application, WaitScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        }
    }

    private void closeWaitScreen() {
        // Nothing here holds the wait screen; closing happens in whatever receives this local
        // broadcast action.
        LocalBroadcastManager.getInstance(application)
                .sendBroadcast(new Intent("com.elviza.android.ads.CLOSE_WAIT_SCREEN"));
    }


    private Activity getCurrentActivity() {
        // Null when nothing was stored, after the stored activity was destroyed, or once the weak
        // reference is collected.
        return ElvizaInternal.activityRef != null ?
                ElvizaInternal.activityRef.get() : null;
    }

    private void fetchAd() {

        // This one check decides both whether the wait screen opens and whether onAppOpenAdLoading
        // is reported; with a cached ad neither happens.
        boolean hasCachedAd = InternalInterstitialAd.isCached(application, ElvizaInternal.appOpenAdUnitId, true);
        ChocolateLogger.i(logTag, "fetchAd.  currentActivity: " + getCurrentActivity()
                + " hasCachedAd: " + hasCachedAd
                + " doShowAppOpenAdsWaitScreen: " + ElvizaInternal.appOpenAutoShow);

        // For example, auto show on and no cached ad opens the wait screen; auto show off never
        // opens it, cached or not.
        if (ElvizaInternal.appOpenAutoShow) {
            if (!hasCachedAd) {
                startWaitScreen();
            }
        }

        if (ElvizaInternal.appOpenListener != null && !hasCachedAd) {
            ElvizaInternal.appOpenListener.onAppOpenAdLoading(ElvizaInternal.appOpenAdUnitId);
        }

        interstitialAd = new InterstitialAd(application, new InterstitialAdListener() {

            @Override
            public void onInterstitialLoaded(String placement) {
                // The wait screen is closed on both load and failure, so it does not outlive the
                // request.
                closeWaitScreen();
                interstitialAd.show();
            }

            @Override
            public void onInterstitialFailed(String placement, int error) {
                closeWaitScreen();
                if (ElvizaInternal.appOpenListener != null) {

                    ElvizaInternal.appOpenListener.onAppOpenAdFailed(ElvizaInternal.appOpenAdUnitId, error);
                }
            }

            @Override
            public void onInterstitialClicked(String placement) {
                ChocolateLogger.i(logTag, "onInterstitialClicked");
            }

            @Override
            public void onInterstitialShown(String placement) {
                if (ElvizaInternal.appOpenListener != null) {

                    ElvizaInternal.appOpenListener.onAppOpenAdShowing(ElvizaInternal.appOpenAdUnitId);
                }
            }

            @Override
            public void onInterstitialDismissed(String placement) {
                if (ElvizaInternal.appOpenListener != null) {
                    ElvizaInternal.appOpenListener.onAppOpenAdDismissed(ElvizaInternal.appOpenAdUnitId);
                }
            }
        });


        AdRequest adReq = new AdRequest(application);
        // Marked as an app-open request and loaded with appOpenAdUnitId, the same id used for the
        // cache check and every listener callback.
        adReq.setAppOpenAdRequest(true);
        interstitialAd.loadAd(adReq, ElvizaInternal.appOpenAdUnitId);
    }
}
