/*
 * Adapter that a partner integration calls with its events; it carries the mediator and partner
 * and forwards each event to the one mediation listener it was built with. Each constructor sets
 * exactly one of the four listener fields and leaves the others null, so only the matching group
 * of methods has a target. The interstitial, rewarded-video and preroll methods pass on the
 * mediator given by the caller. The native methods use the stored mMediator and go to the banner
 * listener.
 */
package com.elviza.android.ads;

import android.view.View;

public class BaseAdListener {

    /**
     * Public and set by every constructor; the native callbacks report this mediator because they
     * carry only a view.
     */
    public Mediator mMediator;
    public Partner mPartner;
    private MediationInterstitialListener interstitialListener;
    private MediationBannerListener bannerListener;
    private MediationPrerollVideoListener prerollListener;
    private MediationRewardVideoListener rewardVideoListener;

    public BaseAdListener(Mediator inputMediator, Partner inputPartner, MediationInterstitialListener listener) {
        mMediator = inputMediator;
        mPartner = inputPartner;
        this.interstitialListener = listener;
    }

    /**
     * Banner listener form, the target of the native view callbacks.
     */
    public BaseAdListener(Mediator inputMediator, Partner inputPartner, MediationBannerListener listener) {
        mMediator = inputMediator;
        mPartner = inputPartner;
        this.bannerListener = listener;
    }

    public BaseAdListener(Mediator inputMediator, Partner inputPartner, MediationRewardVideoListener listener) {
        mMediator = inputMediator;
        mPartner = inputPartner;
        this.rewardVideoListener = listener;
    }


    public BaseAdListener(Mediator inputMediator, Partner inputPartner, MediationPrerollVideoListener prerollListener) {
        mMediator = inputMediator;
        mPartner = inputPartner;
        this.prerollListener = prerollListener;
    }



    public void onInterstitialLoaded(Mediator m, Object ad) {
        interstitialListener.onInterstitialLoaded(m, ad);
    }

    public void onInterstitialFailed(Mediator m, Object ad, int error, String details) {
        interstitialListener.onInterstitialFailed(m, ad, error, details);
    }

    public void onInterstitialClicked(Mediator m, Object ad) {
        interstitialListener.onInterstitialClicked(m, ad);
    }

    public void onInterstitialShown(Mediator m, Object ad) {
        interstitialListener.onInterstitialShown(m, ad);
    }

    public void onInterstitialDismissed(Mediator m, Object ad) {
        interstitialListener.onInterstitialDismissed(m,  ad);
    }

    // MARK Native Ad Callback

    public void onNativeLoaded(View nativeView) {
        // A native view load is reported to the banner listener as a banner load for the stored
        // mediator.
        bannerListener.onBannerAdLoaded(mMediator, nativeView);
    }

    public void onNativeAdClicked(View nativeView) {
        bannerListener.onBannerAdClicked(mMediator, nativeView);
    }

    public void onNativeAdFailed(View v, int error, String details) {
        bannerListener.onBannerAdFailed(mMediator, v, error, details);
    }

    public void onNativeAdClosed(View v) {
        bannerListener.onBannerAdClosed(mMediator, v);
    }

    // Banner events of a view: ChocoalteNativeAdListener adapts them onto the native ones above.

    public void onBannerAdLoaded(View view) {
    }

    /**
     * Empty here: a banner view event produces nothing unless a subclass overrides these methods.
     */
    public void onBannerAdFailed(View view, int error) {
    }

    public void onBannerAdClicked(View view) {
    }

    public void onBannerAdClosed(View view) {
    }

    public void onRewardedVideoCompleted(Mediator m, Object ad) {
        rewardVideoListener.onRewardedVideoCompleted(m, ad);
    }

    public void onRewardedVideoDismissed(Mediator m, Object ad) {
        rewardVideoListener.onRewardedVideoDismissed(m, ad);
    }

    public void onRewardedVideoFailed(Mediator m, Object ad, int error, String details) {
        rewardVideoListener.onRewardedVideoFailed(m, ad, error, details);
    }

    public void onRewardedVideoLoaded(Mediator m, Object ad) {
        rewardVideoListener.onRewardedVideoLoaded(m, ad);
    }

    public void onRewardedVideoShown(Mediator m, Object ad) {
        rewardVideoListener.onRewardedVideoShown(m, ad);
    }

    public void onRewardedVideoShownError(Mediator m, Object ad) {
        // Error code 3 is always passed, since this callback receives no code from the caller.
        rewardVideoListener.onRewardedVideoShownError(m, ad, 3);
    }

    /**
     * Preroll callback functions
     */

    public void onPrerollAdShown(Mediator m, View nativeView) {
        // Preroll events pass the caller's mediator and view through unchanged.
        prerollListener.onPrerollAdShown(m, nativeView);
    }

    public void onPrerollAdCompleted(Mediator m, View nativeView) {
        prerollListener.onPrerollAdCompleted(m, nativeView);
    }


    public void onPrerollAdLoaded(Mediator m, View nativeView) {
        prerollListener.onPrerollAdLoaded(m, nativeView);
    }
    public void onPrerollAdShownError(Mediator m, View nativeView, int error) {
        prerollListener.onPrerollAdShownError(m, nativeView, error);
    }

    public void onPrerollAdFailed(Mediator m, View nativeView, int error, String details) {
        prerollListener.onPrerollAdFailed(m, nativeView, error, details);
    }

    public void onPrerollAdClicked(Mediator m, View nativeView) {
        prerollListener.onPrerollAdClicked(m, nativeView);
    }
}
