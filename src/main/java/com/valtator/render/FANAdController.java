/*
 * Adapts Audience Network callbacks to this library's controller events. The renderer builds a
 * ViewBinder around a binding function and registers the controller as the ad's listener. When the
 * network reports a load, onAdLoaded stores the ad on the binder and runs the binding function to
 * place or show it. Clicks and impressions are dispatched to listeners and also submitted as
 * tracking tasks on the background executor. Load errors, interstitial dismissal and
 * rewarded-video close all end in destroy, which releases the binder and nulls it.
 */
package com.valtator.render;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valtator.NimbusAd;
import com.valtator.NimbusError;
import com.valtator.internal.NimbusTaskManager;
import com.valtator.internal.NimbusTrackerTask;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.RewardedVideoAdListener;

import kotlin.jvm.functions.Function2;

/**
 * Wraps an Audience Network ad as an {@link AdController}
 */
public final class FANAdController extends BaseAdController implements NativeAdListener, InterstitialAdListener, RewardedVideoAdListener {
    /**
     * Binds the {@link View} of an Audience Network {@link Ad} through the binding adapter
     */
    public static final class ViewBinder {
        /**
         * Set by the binding function to the view it placed in the container; getView returns it
         * and release detaches it.
         */
        public View view;
        /**
         * Assigned by onAdLoaded or onError before binding or teardown, so that release can
         * destroy it.
         */
        public Ad ad;

        private final Function2<ViewBinder, Ad, Boolean> bindingAdapter;

        public ViewBinder(Function2<? super ViewBinder, ? super Ad, Boolean> bindingAdapter) {
            // The wildcard parameter types are narrowed by an unchecked cast so the function can
            // be invoked with this binder and a plain Ad.
            this.bindingAdapter = (Function2<FANAdController.ViewBinder, com.facebook.ads.Ad, java.lang.Boolean>) bindingAdapter;
        }

        public final boolean bind(Ad ad) {
            // Returns the binding function's result: true when it attached or showed the ad.
            // onAdLoaded ignores this result.
            return bindingAdapter.invoke(this, ad);
        }

        public final Function2<ViewBinder, Ad, Boolean> getBindingAdapter() {
            return this.bindingAdapter;
        }

        /**
         * Destroys the ad before detaching its view. The view is removed and cleared only when its
         * parent is a ViewGroup.
         */
        public final void release() {
            if (ad != null) ad.destroy();
            ad = null;

            ViewParent parent = view != null ? view.getParent() : null;
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this.view);
                view = null;
            }
        }
    }

    public ViewBinder adViewBinder;

    public NimbusAd nimbusAd;

    /**
     * Creates a wrapper around an Audience Network Ad
     * @param adViewBinder binder that shows the ad and holds its {@link View}
     * @param nimbusAd Nimbus Ad used for event tracking
     */
    public FANAdController(@Nullable ViewBinder adViewBinder, @NonNull NimbusAd nimbusAd) {
        super();
        this.nimbusAd = nimbusAd;
        this.adViewBinder = adViewBinder;
    }

    @Override
    public void destroy() {
        // Checking and nulling adViewBinder makes a second destroy a no-op, so DESTROYED is
        // dispatched at most once per binder.
        if (adViewBinder != null) {
            if (adViewBinder != null) adViewBinder.release();
            adViewBinder = null;
            dispatchAdEvent(AdEvent.DESTROYED);
        }
    }

    @Override
    public View getView() {
        return adViewBinder != null ? adViewBinder.view : null;
    }

    @Override
    public void onMediaDownloaded(@NonNull Ad ad) {
    }

    @Override
    public void onAdLoaded(@NonNull Ad ad) {
        // After destroy the binder is null, so a load callback that arrives later is ignored.
        if (adViewBinder != null) {
            adViewBinder.ad = ad;
            adViewBinder.bind(ad);
        }
    }

    @Override
    public void onError(@NonNull Ad ad, @NonNull AdError adError) {
        String error = adError.getErrorMessage();
        dispatchError(new NimbusError(NimbusError.ErrorType.CONTROLLER_ERROR, error, null));
        // Attaching the failed ad just before destroy lets release destroy that Ad as well.
        if (adViewBinder != null) adViewBinder.ad = ad;
        destroy();
    }

    @Override
    public void onAdClicked(@NonNull Ad ad) {
        dispatchAdEvent(AdEvent.CLICKED);
        // Tracking is submitted to the background executor instead of running on the callback's
        // thread.
        NimbusTaskManager.getBackground().submit(new NimbusTrackerTask(nimbusAd, AdEvent.CLICKED));
    }

    @Override
    public void onLoggingImpression(@NonNull Ad ad) {
        dispatchAdEvent(AdEvent.IMPRESSION);
        NimbusTaskManager.getBackground().submit(new NimbusTrackerTask(nimbusAd, AdEvent.IMPRESSION));
    }

    @Override
    public void onInterstitialDisplayed(@NonNull Ad ad) {
    }

    @Override
    public void onInterstitialDismissed(@NonNull Ad ad) {
        // Dismissing an interstitial ends this controller; there is nothing left to show.
        destroy();
    }

    @Override
    public void onRewardedVideoCompleted() {
        dispatchAdEvent(AdEvent.COMPLETED);
    }

    @Override
    public void onRewardedVideoClosed() {
        // Closing a rewarded video likewise ends the controller.
        destroy();
    }
}
