/*
 * Serves the SDK's own ads as one mediation partner: interstitial, rewarded, preroll and banner
 * requests each build an ad URL with ChocolateAdUrlBuilder, attach a shared WebView user agent,
 * and fetch VAST or banner content. Parsed VAST feeds ChocolateFullScreenAd or ChocolatePrerollAd,
 * while banners go through ChocolateBannerAd. Results and failures go out through the listener
 * fields inherited from Mediator. Price and priority from a response are written back to the
 * Partner, with the price scaled by the partner's efficiency. The show, pause, resume and
 * readiness methods act on whichever ad objects earlier loads created.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

class ChocolateMediator extends Mediator implements CPMBidderListener {

    /**
     * When test ads are enabled (ChocolateInternal.testAdsEnabled), these tags are loaded instead of
     * the built ad URL.
     */
    public static final String TEST_VAST_2_TAG = "test vast 2";
    public static final String TEST_VAST_4_TAG = "test vast 4";
    public static final String TEST_VAST_VPAID_TAG = "test vast vpaid";
    public static final String TEST_VAST_EXTENSION_TAG = "test vast 4 in extension";
    private static final String TAG = "ChocolateMediator";
    /**
     * Static, so the first instance that needs it creates one WebView and every later request in
     * the process reuses the string.
     */
    private static String userAgent;
    private ChocolateFullScreenAd fullScreenAd;
    private ChocolateBannerAd bannerAd;
    private ChocolatePrerollAd prerollAd;

    public ChocolateMediator(Partner partner, Context context) {
        super(partner, context);
        ChocolateLogger.d("medlogs", partner.getPartnerName() + " has been initialized");
    }

    @Override
    public void loadInterstitialAd() {
        fetchAd(false);
    }

    @Override
    public boolean isConcurrentRequestAllowed(String requestType) {
        // Matching uses contains, so any request type with "banner" in it may run concurrently,
        // and other types defer to Mediator.
        if (requestType.contains("banner")) {
            return true;
        } else {
            return super.isConcurrentRequestAllowed(requestType);
        }
    }


    @Override
    public void loadRewardedAd() {
        fetchAd(true);
    }

    @Override
    public void loadPreRollAd() {
        // Pass the WebView user agent along with the ad request
        if (mLvdoAdRequest != null) mLvdoAdRequest.setUserAgent(getUserAgent());

        // Always requests PREROLL_320_480 regardless of mAdSize and, unlike fetchAd, has no
        // secure-URL or Activity check.
        String adUrl = ChocolateAdUrlBuilder.buildUrl(mContext,
                mAdUnitID, mLvdoAdRequest, AdSize.PREROLL_320_480, mPartner.getAdURLSecure());

        ChocolateAdFetcherTask.VastXmlParserListener listener = new ChocolateAdFetcherTask.VastXmlParserListener() {
            @Override
            public void onComplete(VASTXmlParser vastAdParser) {
                // prerollAd stays null until a response parses, so showPreRollAd needs this to
                // have run first.
                prerollAd = new ChocolatePrerollAd(ChocolateMediator.this);
                ChocolateMediator.this.prerollAd.load(vastAdParser);
            }

            @Override
            public void onFailed(int errorCode) {
                mPrerollVideoListener.onPrerollAdFailed(ChocolateMediator.this, null, errorCode, null);
            }
        };

        new ChocolateAdFetcherTask(mContext, "preroll" + AdSize.PREROLL_320_480.toString(), listener).load(ChocolateInternal.testAdsEnabled ? TEST_VAST_EXTENSION_TAG : adUrl);
    }

    private void fetchAd(final boolean isRewarded) {

        // Checks run in order: a missing secure URL fails with code 4 before any URL is built,
        // then a non-Activity context fails with code 3; the user agent is set in between.
        if (!mPartner.isAdURLSecure()) {
            if (isRewarded)
                mMediationRewardVideoListener.onRewardedVideoFailed(this, null, 4, null);
            else
                mInterstitialListener.onInterstitialFailed(this, null, 4, null);
            return;
        }

        // Pass the WebView user agent along with the ad request
        if (mLvdoAdRequest != null) mLvdoAdRequest.setUserAgent(getUserAgent());

        if (!(mContext instanceof Activity)) {
            if (isRewarded)
                mMediationRewardVideoListener.onRewardedVideoFailed(this, null, 3, null);
            else
                mInterstitialListener.onInterstitialFailed(this, null, 3, null);
            return;
        }


        String adUrl = ChocolateAdUrlBuilder.buildUrl(mContext, mAdUnitID,
                mLvdoAdRequest, mAdSize, mPartner.getAdURLSecure());
        ChocolateLogger.d(TAG, "CHOC AD URL = " + adUrl);
        ChocolateAdFetcherTask.VastXmlParserListener listener = new ChocolateAdFetcherTask.VastXmlParserListener() {
            @Override
            public void onComplete(VASTXmlParser vastAdParser) {
                try {
                    // Price and priority reach the partner before the ad object exists, so they
                    // are recorded even if building the ad then throws.
                    onPriceCPMUpdated(vastAdParser.getPriceCPM());
                    onPriorityLevelUpdated(vastAdParser.getPriorityLevel());

                    // Each successful load replaces fullScreenAd, which both show methods use.
                    fullScreenAd = new ChocolateFullScreenAd(mContext, isRewarded, mPlacement);
                    ChocolateFullScreenAdListener listener;
                    if (isRewarded) {
                        listener = new ChocolateFullScreenAdListener(ChocolateMediator.this, mPartner, mMediationRewardVideoListener);
                    } else {
                        listener = new ChocolateFullScreenAdListener(ChocolateMediator.this, mPartner, mInterstitialListener);
                    }

                    fullScreenAd.setListener(listener);

                    fullScreenAd.onVastLoaded(vastAdParser);
                } catch (Throwable exception) {
                    ChocolateLogger.e(TAG, "failed:", exception);
                    // Any throw while building or loading the ad is reported as code 3 through the
                    // listener that matches the request type.
                    if (isRewarded)
                        mMediationRewardVideoListener.onRewardedVideoFailed(ChocolateMediator.this, null, 3, null);
                    else
                        mInterstitialListener.onInterstitialFailed(ChocolateMediator.this, null, 3, null);
                }
            }

            @Override
            public void onFailed(int errorCode) {
                if (isRewarded)
                    mMediationRewardVideoListener.onRewardedVideoFailed(ChocolateMediator.this, null, errorCode, null);
                else
                    mInterstitialListener.onInterstitialFailed(ChocolateMediator.this, null, errorCode, null);
            }
        };

        // In test mode rewarded requests load TEST_VAST_2_TAG and interstitials load
        // TEST_VAST_VPAID_TAG.
        new ChocolateAdFetcherTask(mContext,
                isRewarded ? "rewardvideo" : "interstitial", listener)
                .load(ChocolateInternal.testAdsEnabled ? (isRewarded ? TEST_VAST_2_TAG : TEST_VAST_VPAID_TAG) : adUrl);

    }


    /**
     * Here resume calls prerollAd.resume() and, while the banner is ready, its resumeVideo(), and
     * onPause calls pause() on either. The preroll takes precedence over the banner in both.
     */
    @Override
    public void onResume() {
        ChocolateLogger.e(TAG, "onResume");
        try {
            if (prerollAd != null) {
                prerollAd.resume();
            } else if (bannerAd != null && bannerAd.isReady()) {
                bannerAd.resumeVideo();
            }

        } catch (Exception e) {
            ChocolateLogger.e(TAG, "onResume", e);
        }
    }

    @Override
    public void onPause() {
        ChocolateLogger.e(TAG, "onPause");
        try {
            if (prerollAd != null) {
                prerollAd.pause();
            } else if (bannerAd != null) {
                bannerAd.pause();
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "onPause", e);
        }
    }

    @Override
    public void showInterstitialAd() {
        // Requires a completed load, because fullScreenAd is null until onComplete sets it.
        fullScreenAd.show();
    }

    @Override
    public void showRewardedAd() {
        fullScreenAd.show();
    }

    @Override
    public void showPreRollAd(ViewGroup layout) {
        prerollAd.showIn(layout);
    }

    @Override
    public void showPushdownAd() {

    }

    @Override
    public void clear() {
        ChocolateLogger.e(TAG, "clear ");
        // Views are destroyed but the fields keep their objects, so isAdReadyToShow still consults
        // them afterwards.
        if (fullScreenAd != null)
            fullScreenAd.destroyView();

        if (bannerAd != null)
            bannerAd.destroyView();

        if (prerollAd != null)
            prerollAd.destroyView();
    }

    @Override
    public boolean isAdReadyToShow() {
        // The first non-null ad decides, in the order full-screen, banner, preroll: when both
        // fullScreenAd and bannerAd exist and only the banner is ready, the result is false.
        if (fullScreenAd != null)
            return fullScreenAd.isReady();
        else if (bannerAd != null)
            return bannerAd.isReady();
        else if (prerollAd != null)
            return prerollAd.isReady();
        else return super.isAdReadyToShow();
    }

    @Override
    public void showBannerAd() {
        ChocolateLogger.d(TAG, "showNativeAd");

        // Unlike fetchAd, this path null-checks its listener before reporting.
        if (!mPartner.isAdURLSecure()) {
            if (mBannerListener != null)
                mBannerListener.onBannerAdFailed(this, null, 4, null);
            return;
        }

        if (mLvdoAdRequest != null) mLvdoAdRequest.setUserAgent(getUserAgent());

        try {
            String adUrl = ChocolateAdUrlBuilder.buildUrl(mContext, mAdUnitID,
                    mLvdoAdRequest, mAdSize, mPartner.getAdURLSecure());
            ChocolateLogger.d(TAG, "CHOC AD URL = " + adUrl);

            // Banners need no Activity context, and test mode does not swap the URL on this path.
            bannerAd = new ChocolateBannerAd(mContext, mAdSize, mPlacement);

            ChocoalteNativeAdListener listener = new ChocoalteNativeAdListener(ChocolateMediator.this, mPartner, mBannerListener);

            // Passes this mediator along with the listener; anything thrown synchronously by the
            // load lands in the catch below as code 3.
            bannerAd.load(adUrl, listener, this);

        } catch (Throwable exception) {
            if (mBannerListener != null) {
                mBannerListener.onBannerAdFailed(this, null, 3, null);
            }

            ChocolateLogger.e(TAG, "failed: ", exception);
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void onPriceCPMUpdated(float cpm) {
        // Example: cpm 2.0 with efficiency 0.5 stores 1.0; a negative efficiency leaves 2.0; a
        // negative cpm stores nothing.
        float efficiency = mPartner.getEfficiency();
        ChocolateLogger.d(TAG, "CPM : " + cpm + "EFF : " + efficiency);
        if (cpm >= 0) {
            if (efficiency >= 0) {
                cpm = cpm * efficiency;
            }
            ChocolateLogger.v(TAG, "Final Yield Value In ChocolateMediator  : " + cpm);
            mPartner.setYieldValue(cpm);
        }
    }

    @Override
    public void onPriorityLevelUpdated(int priority) {
        ChocolateLogger.d(TAG, "Priority In ChocolateMediator : " + priority);
        // A zero or negative priority leaves the partner's earlier value in place.
        if (priority > 0) {
            mPartner.setPriority(priority);
        }
    }

    @Override
    public boolean isGDPRReady() {
        return true;
    }

    private String getUserAgent() {
        if (userAgent != null) return userAgent;
        else {
            // Built from the mContext of whichever instance asks first.
            userAgent = new WebView(mContext).getSettings().getUserAgentString();
            return userAgent;
        }
    }
}
