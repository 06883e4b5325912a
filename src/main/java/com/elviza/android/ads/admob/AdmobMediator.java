/*
 * Adapts the Google Mobile Ads SDK to the Mediator base class, loading and showing banner,
 * interstitial, rewarded, native and app-open ads and reporting each outcome through listener
 * fields inherited from Mediator. Most loads begin with prepareBannerPartner, which merges the
 * current partner into the related-partner list, sorts it and takes the first entry. On a load
 * failure, each callback sends a no-fill tracker, moves to the next partner and retries until the
 * list is empty, and only then reports failure. Loaded interstitial and rewarded ads sit in a
 * static map shared by all instances, and a show removes the entry before displaying it; app-open
 * ads are held in static fields and count as usable for four hours. Banner views and native ads go
 * through the shared Cache class instead, keyed by partner name, size and placement.
 */
package com.elviza.android.ads.admob;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Relies on state inherited from Mediator: mPartner, mContext, mPlacement, mAdSize, template,
 * startTime, getRelatedPartners() and the banner, interstitial, rewarded and native listeners, all
 * of which the methods below read or replace.
 */
public class AdmobMediator extends Mediator {
    private static final String LOG_TAG = "AdmobMediator";
    /**
     * Shared by every instance, so an ad loaded by one mediator can be shown by another that
     * builds the same key; Hashtable synchronizes each single get, put or remove. Values are only
     * InterstitialAd or RewardedAd: they are put on a successful load and removed just before a
     * show.
     */
    private static final Map<String, Object> adCache = new Hashtable<>();
    /**
     * Static, so one app-open ad serves all instances; the show callbacks set it back to null on
     * dismissal or on a failure to show.
     */
    private static AppOpenAd appOpenAd;
    /**
     * Wall-clock milliseconds of the last successful app-open load; isAppOpenAdFresh measures age
     * from this value.
     */
    private static long appOpenAdLoadTime;
    private AdView bannerView;
    /**
     * Private and only ever set to true here, so each instance forwards at most one banner click
     * to the listener.
     */
    private boolean bannerClicked;
    /**
     * Private and only ever set to true, so each instance reports at most one reward completion.
     */
    private boolean rewardEarned;
    private TemplateViewHelper templateViewHelper;
    /**
     * Holds an android.content.res.Configuration orientation value, starting at 0; only
     * loadRewardedAdInstances assigns it, and getFullScreenAdKey reads it when orientation caching
     * is enabled.
     */
    private int orientation;

    // -----------------------------------------------------
    // constructor
    // -----------------------------------------------------
    public AdmobMediator(Partner partner, Context context) {
        super(partner, context);
        ChocolateLogger.i(LOG_TAG, "[new instantiation] AdmobMediator(parter, context)");
    }

    /**
     * Returns the entry under the current key only when its type matches the request, so a
     * rewarded lookup never returns an InterstitialAd and the reverse; a missing entry or a type
     * mismatch gives null.
     */
    private Object getCachedFullScreenAd(boolean isRewarded) {
        Object ad = adCache.get(getFullScreenAdKey());
        if (isRewarded && ad instanceof RewardedAd) {
            return ad;
        }
        if (!isRewarded && ad instanceof InterstitialAd) {
            return ad;
        }
        return null;
    }

    /**
     * Listeners receive null for a no-fill and the decimal code as text for any other error, so an
     * error code of 2 becomes "2".
     */
    public static String getErrorCodeString(@NonNull LoadAdError adError) {
        int error = adError.getCode();
        if (error == AdRequest.ERROR_CODE_NO_FILL) {
            return null;
        }
        else {
            return "" + adError.getCode();
        }
    }

    private boolean isAppOpenAdFresh(long numHours) {
        // With numHours 4 the limit is 4 * 3600000 = 14,400,000 ms; an ad loaded at time T stays
        // fresh until just before T plus four hours. The long literal keeps the product from
        // overflowing int.
        return new Date().getTime() - appOpenAdLoadTime < numHours * 3600000L;
    }

    // -----------------------------------------------------
    // private
    // -----------------------------------------------------
    private boolean hasCachedAd(boolean isRewarded) {
        if(isRewarded){
            return getCachedRewardedAd() != null;
        }else{
            return getCachedInterstitialAd() != null;
        }
    }

    /**
     * Builds the shared-map key from partner type and ad unit id, so type "interstitial" with unit
     * "u1" gives "interstitial/u1", and with orientation caching on and portrait (1) it gives
     * "interstitial/u1/1".
     */
    private String getFullScreenAdKey(){
        StringBuilder adKey = new StringBuilder(mPartner.getType() + "/" + mPartner.getAdUnitId());

        // If the orientation-cache setting throws, the error is logged and the key falls back to
        // type and unit id alone.
        try {
            if (ElviZaAds.isOrientationCacheEnabled()) {
                adKey.append('/');
                adKey.append(orientation);
            }
        } catch (Throwable ex) {
            ChocolateLogger.e(LOG_TAG, "fullscreenAdKey failed", ex);
        }

        return adKey.toString();
    }

    @Override
    public void clear() {
        // N/A
    }

    /**
     * Every load gets a new request with no extra targeting; the child-directed and rating limits
     * come from the global RequestConfiguration set in init.
     */
    private AdRequest createAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        return builder.build();
    }

    private AdSize getAdaptiveBannerAdSize() {
        // Converts the screen width from pixels to density-independent units, so 1080 px at
        // density 2.625 gives 411.43, truncated to 411; the SDK then picks the anchored adaptive
        // height for the current orientation.
        int adWidth = (int) (mContext.getResources().getDisplayMetrics().widthPixels / mContext.getResources().getDisplayMetrics().density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, adWidth);
    }

    /**
     * Releases the template view helper created in renderNativeAdView; any exception is logged and
     * not rethrown, and the field keeps its reference afterwards.
     */
    @Override
    public void destroyNative() {
        try {
            if (templateViewHelper != null) {
                templateViewHelper.destroy();
                ChocolateLogger.i(LOG_TAG, "destroyNative-2. " + mPartner.getPartnerName() + " placement: " + mPlacement + " template: " + template);
            }
        }
        catch (Exception e) {
            ChocolateLogger.e(LOG_TAG, "destroyNative: ", e);
        }
    }


    private int getAppOpenAdOrientation() {
        // Only portrait maps to the portrait constant; landscape and undefined orientations both
        // map to landscape.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT;
        }
        else {
            return AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * Medium rectangle and leaderboard map straight to their SDK sizes; every other size,
     * including 320x50, becomes an adaptive size when the adaptive setting is on, otherwise the
     * fixed BANNER size.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public AdSize getBannerAdSize() {
        if (mAdSize.equals(com.elviza.android.ads.AdSize.MEDIUM_RECTANGLE_300_250)) {
            return AdSize.MEDIUM_RECTANGLE;
        } else if (mAdSize.equals(com.elviza.android.ads.AdSize.LEADERBOARD_728_90)) {
            return AdSize.LEADERBOARD;
        } else if (ElviZaAds.isShowAdaptiveBannerAdsWhenAvailable()) {
            AdSize bannerAdSize = getAdaptiveBannerAdSize();
            ChocolateLogger.i(LOG_TAG, "getBannerAdSize: " + bannerAdSize );
            return bannerAdSize;
        } else {
            AdSize bannerAdSize = AdSize.BANNER;
            ChocolateLogger.i(LOG_TAG, "getBannerAdSize: " + bannerAdSize);
            return bannerAdSize;
        }
    }

    /**
     * Runs three steps in order: consent defaulting, the family-policy request configuration, then
     * SDK initialization. The first two each sit in their own try block, so a failure in either is
     * logged and initialization still happens.
     */
    @Override
    public void init(Context context, List<Partner> partners) {
        // Force non-personalized ads for EEA or unknown-location users whose consent status is still unknown.
        try {
            if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.UNKNOWN) {
                    ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                }
            }
        } catch (Throwable ex) {
            ChocolateLogger.e(LOG_TAG, "init. consent failed", ex);
        }

        try {
            ElviZaAds.GoogleFamilyPolicyMode mode = ElviZaAds.getGoogleFamilyPolicyMode();
            if (mode != ElviZaAds.GoogleFamilyPolicyMode.none) {
                // restrict ads to be safe for families
                RequestConfiguration requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()
                    .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                    .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                    .build();
                MobileAds.setRequestConfiguration(requestConfiguration);
            }
        } catch (Throwable ex) {
            ChocolateLogger.e(LOG_TAG, "init. family policy mode", ex);
        }

        MobileAds.initialize(context);
    }

    /**
     * App-open requests are answered from the static app-open fields before the partner type is
     * examined.
     */
    @Override
    public boolean isAdReadyToShow() {
        if (mLvdoAdRequest != null && mLvdoAdRequest.isAppOpenAdRequest()) {
            return hasCachedAppOpenAd();
        }

        boolean isRewarded;
        // The "interstitial" test runs first, so a type string that contains both markers is
        // treated as interstitial; types with neither defer to the base class.
        if (mPartner.getType().contains("interstitial")) {
            isRewarded = false;
        } else if (mPartner.getType().contains("rewardvideo")) {
            isRewarded = true;
        } else {
            return super.isAdReadyToShow();
        }

        return hasCachedAd(isRewarded);
    }

    /**
     * True only for a 320x50 request whose loaded view differs in both dimensions, so 411x64
     * returns true, while 320x60 or no view yet returns false.
     */
    @Override
    public boolean isAdaptiveBannerAd() {
        if (mAdSize.equals(com.elviza.android.ads.AdSize.BANNER_320_50)) {
            if(bannerView != null && bannerView.getAdSize() != null && bannerView.getAdSize().getWidth() != 320 && bannerView.getAdSize().getHeight() != 50){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isBannerSupported() {
        // Only these three sizes are served as banners by this mediator; any other size makes it
        // unsupported.
        if (mAdSize.equals(com.elviza.android.ads.AdSize.MEDIUM_RECTANGLE_300_250)) {
            return true;
        } else if (mAdSize.equals(com.elviza.android.ads.AdSize.BANNER_320_50)) {
            return true;
        } else if (mAdSize.equals(com.elviza.android.ads.AdSize.LEADERBOARD_728_90)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isConcurrentRequestAllowed(String type) {
        return true;
    }

    @Override
    public boolean isGDPRReady() {
        return true;
    }

    /**
     * Serves app-open ads through the interstitial listener. A fresh cached ad is reported as
     * loaded at once without a network call; otherwise one load is attempted with no fallback to
     * related partners.
     */
    @Override
    public void loadAppOpenAd() {
        if (hasCachedAppOpenAd()) {
            ChocolateLogger.i(LOG_TAG, "loadAppOpenAd.  found cached App Open Ad. placement: " + mPlacement + " adUnitId: " + mPartner.getAdUnitId());
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialLoaded(this, appOpenAd);
            }
            return;
        }

        AppOpenAd.AppOpenAdLoadCallback callback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd appOpenAdInstance) {
                // Stored statically with its load time so any instance can reuse it within the
                // four-hour window checked by hasCachedAppOpenAd.
                appOpenAd = appOpenAdInstance;
                appOpenAdLoadTime = new Date().getTime();
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialLoaded(AdmobMediator.this, appOpenAdInstance);
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                ChocolateLogger.i(LOG_TAG, "loadAppOpenAd. onAdFailedToLoad " + loadAdError);
                if (mInterstitialListener != null) {
                    // Every app-open failure is reported as an internal error, with the SDK code
                    // passed only as text, even for a no-fill.
                    mInterstitialListener.onInterstitialFailed(AdmobMediator.this, null, AdRequest.ERROR_CODE_INTERNAL_ERROR, "" + loadAdError.getCode());
                }
            }
        };

        ChocolateLogger.i(LOG_TAG, "loadAppOpenAd.  App Open Ad not in cache; fetch now. adUnitId: " + mPartner.getAdUnitId());
        AdRequest adRequest = createAdRequest();
        // The load takes the Application object and the orientation current at load time.
        AppOpenAd.load((Application)mContext.getApplicationContext(), mPartner.getAdUnitId(), adRequest, getAppOpenAdOrientation(), callback);
    }

    /**
     * First tries a cached view from Cache; otherwise builds a new AdView and loads it. On failure
     * the listener walks the related-partner list, calling this method again for each next partner
     * until none remain.
     */
    private void loadBannerAdInstances() {
        ChocolateLogger.i(LOG_TAG, "loadBannerAdInstances() number of instances: " + getRelatedPartners().size());

        AdListener adListener = new AdListener() {
            @Override
            public void onAdClicked() {
                // The flag keeps repeated SDK click events on this instance from reaching the
                // listener more than once.
                if (mBannerListener != null && !bannerClicked) {
                    bannerClicked = true;
                    mBannerListener.onBannerAdClicked(AdmobMediator.this, bannerView);
                    ChocolateLogger.i(LOG_TAG, "banner onAdClicked()");
                }
            }

            @Override
            public void onAdClosed() {
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdClosed(AdmobMediator.this, bannerView);
                    ChocolateLogger.i(LOG_TAG, "banner onAdClosed()");
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                ChocolateLogger.i(LOG_TAG, "banner ad failed: " + adError + " adUnitId: " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId() + " size: " + mAdSize);
                // Fallback step: record a no-fill for the failed partner, make the next partner
                // current and retry, which creates a fresh AdView. startTime is set once in
                // prepareBannerPartner, so the elapsed time sent grows across attempts, for
                // example 800 ms then 1900 ms.
                if (getRelatedPartners().size() > 0) {
                    sendNoFillTracker(mContext, AdmobMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(LOG_TAG, "banner failed; will make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    loadBannerAdInstances();
                } else {
                    if (mBannerListener != null) {
                        // Reached only once the related-partner list is empty; the listener gets
                        // the last error and its code string, null for a no-fill.
                        mBannerListener.onBannerAdFailed(AdmobMediator.this, bannerView, adError.getCode(), getErrorCodeString(adError));
                        ChocolateLogger.i(LOG_TAG, "banner failed.  no more instances left.");
                    }
                }
            }

            @Override
            public void onAdImpression() {
                ChocolateLogger.i(LOG_TAG, "banner onAdImpression()");
            }

            @Override
            public void onAdLoaded() {
                // Every successful load, including a cache hit replayed below, puts the view back
                // into Cache under partner name, size and placement.
                Cache.putView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement, bannerView);
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdLoaded(AdmobMediator.this, bannerView);
                }
            }

            @Override
            public void onAdOpened() {
                ChocolateLogger.i(LOG_TAG, "banner onAdOpened()");
            }
        };

        try {
            View cache = Cache.getView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            if (cache != null) {
                // A cached view is reused only if it was created with the same Context; a view
                // from another context is dropped from Cache and a new one is loaded.
                if (cache.getContext() != null && cache.getContext().equals(mContext)) {
                    ChocolateLogger.i(LOG_TAG, "BannerCache. found banner view in cache: " + cache + " for key: " + mPartner.getPartnerName());
                    bannerView = (AdView) cache;
                    bannerView.setAdListener(adListener);
                    // Calling onAdLoaded directly replays the load path, re-caching the view and
                    // notifying the listener synchronously, and the return skips any network
                    // request.
                    adListener.onAdLoaded();
                    return;
                }
                else {
                    ChocolateLogger.w(LOG_TAG, "BannerCache. found banner view in cache, but different original context.  view context: " + cache.getContext() + " current: " + mContext + " for key: " + mPartner.getPartnerName());
                    Cache.removeView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
                }
            }
        }
        catch (Throwable ex) {
            ChocolateLogger.e(LOG_TAG, "cached native ad failed: " + ex);
        }

        AdSize admobAdSize;
        bannerView = new AdView(mContext);

        // The 320x50 case checks the adaptive setting again and uses the fixed BANNER size when it
        // is off; other sizes use getBannerAdSize's mapping directly.
        admobAdSize = getBannerAdSize();
        if (mAdSize.equals(com.elviza.android.ads.AdSize.BANNER_320_50)) {
            if (ElviZaAds.isShowAdaptiveBannerAdsWhenAvailable()) {
                bannerView.setAdSize(admobAdSize);
                ChocolateLogger.i(LOG_TAG, "isShowAdaptiveBannerAdsWhenAvailable true");
            } else {
                bannerView.setAdSize(AdSize.BANNER);
                ChocolateLogger.i(LOG_TAG, "isShowAdaptiveBannerAdsWhenAvailable false");
            }
        } else {
            bannerView.setAdSize(admobAdSize);
        }

        bannerView.setAdUnitId(mPartner.getAdUnitId());
        bannerView.setAdListener(adListener);
        bannerView.loadAd(createAdRequest());
    }

    @Override
    public void loadInterstitialAd() {
        // App-open requests skip prepareBannerPartner, so the current partner and related-partner
        // list stay untouched.
        if (mLvdoAdRequest.isAppOpenAdRequest()) {
            loadAppOpenAd();
            return;
        }
        prepareBannerPartner();
        loadInterstitialInstances();
    }

    /**
     * Requires a stored ad loaded less than four hours ago; a null ad or an older one counts as no
     * cached ad.
     */
    private boolean hasCachedAppOpenAd() {
        return appOpenAd != null && isAppOpenAdFresh(4);
    }

    /**
     * Uses the shared-map entry when present; otherwise starts an SDK load whose callback caches
     * the result or falls back to the next related partner, as the banner path does.
     */
    private void loadInterstitialInstances() {
        ChocolateLogger.i(LOG_TAG, "loadInterstitialInstances #instances: " + getRelatedPartners().size());

        InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                ChocolateLogger.i(LOG_TAG, "loadInterstitialInstances onAdFailedToLoad error: " + loadAdError +
                        " adUnitId: " + mPartner.getAdUnitId());
                if (getRelatedPartners().size() > 0) {
                    ChocolateLogger.i(LOG_TAG, "loadInterstitialInstances onAdFailedToLoad sent no-fill for " + mPartner.getAdUnitId() +
                            " ad network id: " + mPartner.getAdNetworkId() + " error: " + loadAdError);
                    sendNoFillTracker(mContext, AdmobMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(LOG_TAG, "loadInterstitialInstances onAdFailedToLoad make another attempt for " + mPartner.getAdUnitId() +
                            " ad network id: " + mPartner.getAdNetworkId());
                    loadInterstitialInstances();
                } else {
                    if (mInterstitialListener != null) {
                        mInterstitialListener.onInterstitialFailed(AdmobMediator.this, null, loadAdError.getCode(), getErrorCodeString(loadAdError));
                    }
                }
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                // The key is built when the load completes, so it reflects the partner and
                // orientation current at that moment.
                adCache.put(getFullScreenAdKey(), ad);
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialLoaded(AdmobMediator.this, ad);
                }
            }
        };

        InterstitialAd ad = getCachedInterstitialAd();

        // Any Throwable from the cache-hit notification or from starting the load is logged and
        // reported as failure code 3 with a null code string.
        try{
            if (ad != null) {
                mInterstitialListener.onInterstitialLoaded(this, ad);
                ChocolateLogger.i(LOG_TAG, "loadInterstitialInstances: has cached interstitial ad");
            }else {
                InterstitialAd.load(mContext, mPartner.getAdUnitId(), createAdRequest(), adLoadCallback);
                ChocolateLogger.i(LOG_TAG, "loadInterstitialInstances adUnitId: " + mPartner.getAdUnitId());
            }
        } catch(Throwable ex) {
            ChocolateLogger.e(LOG_TAG, "loadInterstitialInstances failed:", ex);
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(AdmobMediator.this, null, 3, null);
            }
        }
    }

    /**
     * getCachedFullScreenAd returns only an InterstitialAd or null here, so the cast always holds.
     */
    private InterstitialAd getCachedInterstitialAd(){
        return (InterstitialAd) getCachedFullScreenAd(false);
    }

    /**
     * As above, only a RewardedAd or null reaches this cast.
     */
    private RewardedAd getCachedRewardedAd() {
        return (RewardedAd) getCachedFullScreenAd(true);
    }

    @Override
    public void loadNativeAd() {
        prepareBannerPartner();
        loadNativeAdInstances();
    }

    /**
     * Checks Cache first under partner name, the native size name joined with the template, and
     * placement; a hit is delivered at once without an SDK request.
     */
    private void loadNativeAdInstances() {
        Object nativead = Cache.getAdObject(mPartner.getPartnerName(), com.elviza.android.ads.AdSize.NATIVE.toString() + template, mPlacement);
        if (nativead != null) {
            ChocolateLogger.i(LOG_TAG, "loadNativeAd found in cache. " + mPartner.getPartnerName() + " template: " + template + " placement: " + mPlacement);
            nativeAdListener.onNativeAdLoaded(this, nativead);
            return;
        }

        AdLoader adLoader = new AdLoader.Builder(mContext, mPartner.getAdUnitId())
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
                        // Each loaded native ad is cached under the same key the lookup above
                        // uses, so a later request with the same template and placement reuses it.
                        Cache.putAdObject(mPartner.getPartnerName(), com.elviza.android.ads.AdSize.NATIVE.toString() + template, mPlacement, nativeAd);
                        nativeAdListener.onNativeAdLoaded(AdmobMediator.this, nativeAd);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        try {
                            nativeAdListener.onNativeAdClicked(AdmobMediator.this);
                            ChocolateLogger.w(LOG_TAG, "native onAdClicked");
                        }
                        catch (Throwable ex) {
                            ChocolateLogger.e(LOG_TAG, "native onAdClicked", ex);
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        try {
                            ((NativeAd)getNativeAdObject()).destroy();
                            ChocolateLogger.i(LOG_TAG, "native onAdClosed  native ad destroyed");
                        }
                        catch (Throwable ex) {
                            ChocolateLogger.e(LOG_TAG, "native onAdClosed", ex);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        ChocolateLogger.i(LOG_TAG, "native ad failed: " + adError + " adUnitId: " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                        // Same fallback as banners: record the no-fill, advance to the next
                        // related partner and reload, reporting failure only when the list is
                        // empty.
                        if (getRelatedPartners().size() > 0) {
                            sendNoFillTracker(mContext, AdmobMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                            mPartner = getRelatedPartners().removeFirst();
                            ChocolateLogger.i(LOG_TAG, "native ad failed; will make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                            loadNativeAdInstances();
                        } else {
                            if (nativeAdListener != null) {
                                try {
                                    nativeAdListener.onNativeAdFailed(AdmobMediator.this, adError.getCode(), getErrorCodeString(adError));
                                    ChocolateLogger.w(LOG_TAG, "native ad failed. no more attempts left.");
                                }
                                catch (Throwable ex) {
                                    ChocolateLogger.w(LOG_TAG, "native ad failed. no more attempts left.", ex);
                                }
                            }
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        ChocolateLogger.i(LOG_TAG, "native onAdImpression");
                    }

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdOpened() {
                        ChocolateLogger.i(LOG_TAG, "native onAdOpened");
                    }
                })
                .build();

        ChocolateLogger.i(LOG_TAG, "loadNativeAd. " + mPartner.getPartnerName() + " template: " + template + " placement: " + mPlacement);
        adLoader.loadAd(createAdRequest());
    }

    @Override
    public void loadRewardedAd() {
        prepareBannerPartner();
        loadRewardedAdInstances();
    }

    /**
     * Mirrors loadInterstitialInstances for rewarded ads, reporting through the rewarded listener
     * and caching successful loads in the shared map.
     */
    private void loadRewardedAdInstances() {
        ChocolateLogger.i(LOG_TAG, "loadRewardedInstances # instances: " + getRelatedPartners().size());

        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                ChocolateLogger.i(LOG_TAG, "loadRewardedInstances onAdFailedToLoad error: " + adError +
                        " adUnitId: " + mPartner.getAdUnitId());
                if (getRelatedPartners().size() > 0) {
                    ChocolateLogger.i(LOG_TAG, "loadRewardedInstances onRewardedVideoAdFailedToLoad sent no-fill for " + mPartner.getAdUnitId() +
                            " ad network id: " + mPartner.getAdNetworkId());
                    sendNoFillTracker(mContext, AdmobMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(LOG_TAG, "loadRewardedInstances onRewardedVideoAdFailedToLoad make another attempt for " + mPartner.getAdUnitId() +
                            " ad network id: " + mPartner.getAdNetworkId());
                    loadRewardedAdInstances();
                } else {
                    if (mMediationRewardVideoListener != null) {
                        mMediationRewardVideoListener.onRewardedVideoFailed(AdmobMediator.this, null, adError.getCode(), getErrorCodeString(adError));
                    }
                }
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                adCache.put(getFullScreenAdKey(), ad);
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoLoaded(AdmobMediator.this, ad);
                }
            }
        };

        // Set before the cache lookup so that, with orientation caching on, the key matches the
        // current screen orientation.
        orientation = mContext.getResources().getConfiguration().orientation;
        RewardedAd ad = getCachedRewardedAd();

        try{
            if (ad != null) {
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoLoaded(this, ad);
                }
                ChocolateLogger.i(LOG_TAG, "loadRewardedInstances ad already loaded; use it.");
            } else {
                ChocolateLogger.i(LOG_TAG, "loadRewardedInstances: " + mPartner.getAdUnitId());
                RewardedAd.load(mContext, mPartner.getAdUnitId(), createAdRequest(), adLoadCallback);
            }
        } catch (Exception e) {
            ChocolateLogger.e(LOG_TAG, "loadRewardedInstances failed:", e);
            if (mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoFailed(AdmobMediator.this, null, 3, null);
            }
        }
    }

    @Override
    public void pause() {
        // N/A
    }

    private boolean hasValidActivity() {
        // An activity that is missing, finishing or destroyed counts as invalid for showing an
        // app-open ad.
        return getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed();
    }

    @Override
    public void resume() {
        // N/A
    }

    /**
     * Builds a new template helper on each call and binds the ad held by the base class, which
     * must be a NativeAd for the cast to succeed.
     */
    @Override
    public View renderNativeAdView() {
        templateViewHelper = new TemplateViewHelper(mContext, template);
        templateViewHelper.bindNativeAd((NativeAd) getNativeAdObject());
        return templateViewHelper.getNativeAdView();
    }

    @Override
    public void showAppOpenAd() {
        ChocolateLogger.i(LOG_TAG, "showAppOpenAd " + mPlacement + " adUnitId: " + mPartner.getAdUnitId());
        // Without a usable activity the request is reported as dismissed rather than failed, so
        // the caller carries on as if the ad had closed.
        if (!hasValidActivity()) {
            ChocolateLogger.w(LOG_TAG, "showAppOpenAd " + mPlacement + " Cannot show App Open Ad. Invalid Current Activity.");
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialDismissed(this, mPlacement);
            }
            return;
        }

        FullScreenContentCallback fullScreenCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the reference to null so hasCachedAppOpenAd() returns false.
                        AdmobMediator.appOpenAd = null;
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialDismissed(AdmobMediator.this, mPlacement);
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // A failure to show is reported as a dismissal, and the ad is dropped as
                        // on dismissal.
                        AdmobMediator.appOpenAd = null;
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialDismissed(AdmobMediator.this, mPlacement);
                        }
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialShown(AdmobMediator.this, mPlacement);
                        }
                    }
                };

        // The callback must be attached before show so that dismissal and failure both clear the
        // static ad and notify the listener.
        appOpenAd.setFullScreenContentCallback(fullScreenCallback);
        appOpenAd.setImmersiveMode(true);
        appOpenAd.show(getActivity());
    }

    @Override
    public void showBannerAd() {
        prepareBannerPartner();
        loadBannerAdInstances();
    }

    private String getGoogleAdSizeString() {
        if (bannerView != null && bannerView.getAdSize() != null) {
            String str = bannerView.getAdSize().getWidth() + "/" + bannerView.getAdSize().getHeight();
            ChocolateLogger.i(LOG_TAG, "getGoogleAdSizeString: " + str);
            return str;
        }
        return null;
    }

    /**
     * App-open requests are routed to showAppOpenAd; all others need an interstitial already in
     * the shared map under the current key.
     */
    @Override
    public void showInterstitialAd() {
        if (mLvdoAdRequest.isAppOpenAdRequest()) {
            showAppOpenAd();
            return;
        }

        InterstitialAd ad = getCachedInterstitialAd();
        if (ad == null) {
            ChocolateLogger.e(LOG_TAG, "show interstitial ad. interstitial ad is null. key: " + getFullScreenAdKey());
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(AdmobMediator.this, null, AdRequest.ERROR_CODE_INVALID_REQUEST, null);
            }
            return;
        }

        // Removing the entry before showing means each loaded ad is shown at most once; the entry
        // is gone even when no activity is available below, so a later show needs a new load.
        adCache.remove(getFullScreenAdKey());

        if (getActivity() != null) {
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    ChocolateLogger.i(LOG_TAG, "loadInterstitialAd onAdDismissedFullScreenContent()");
                    if (mInterstitialListener != null) {
                        mInterstitialListener.onInterstitialDismissed(AdmobMediator.this, ad);
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    ChocolateLogger.i(LOG_TAG, "show interstitial ad. onAdFailedToShowFullScreenContent. adError: " + adError);
                    if (mInterstitialListener != null) {
                        // A failure to show is reported as a dismissal with a null ad, while a
                        // normal dismissal passes the ad that was shown.
                        mInterstitialListener.onInterstitialDismissed(AdmobMediator.this, null);
                    }
                }

                @Override
                public void onAdImpression() {
                    ChocolateLogger.i(LOG_TAG, "show interstitial ad. onAdImpression()");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    ChocolateLogger.i(LOG_TAG, "show interstitial ad. onAdShowedFullScreenContent()");
                    if (mInterstitialListener != null) {
                        mInterstitialListener.onInterstitialShown(AdmobMediator.this, ad);
                    }
                }
            });

            ad.show(getActivity());
        } else {
            if (mInterstitialListener != null) {
                // Code 10 tells the listener that no activity was available to host the ad.
                mInterstitialListener.onInterstitialFailed(AdmobMediator.this, null, 10, null);
            }
        }
    }

    @Override
    public void showPushdownAd() {
        // N/A
    }

    /**
     * Needs a rewarded ad in the shared map under the current key; it is removed before showing,
     * as in showInterstitialAd.
     */
    @Override
    public void showRewardedAd() {
        RewardedAd ad = getCachedRewardedAd();
        if (ad == null) {
            ChocolateLogger.e(LOG_TAG, "show interstitial ad. interstitial ad is null. key: " + getFullScreenAdKey());
            if (mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoFailed(AdmobMediator.this, null, AdRequest.ERROR_CODE_INVALID_REQUEST, null);
            }
            return;
        }

        ChocolateLogger.i(LOG_TAG, " showRewardedAd");
        adCache.remove(getFullScreenAdKey());

        // The callback is attached before the activity check, so it is in place whenever show
        // runs.
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                ChocolateLogger.i(LOG_TAG, "showRewardedAd onRewardedVideoAdClosed");
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoDismissed(AdmobMediator.this, ad);
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                ChocolateLogger.i(LOG_TAG, " showRewardedAd onAdFailedToShowFullScreenContent error: " + adError);
                if (mMediationRewardVideoListener != null) {
                    // A failure to show is reported with code 6 through the shown-error path
                    // rather than the load-failure path.
                    mMediationRewardVideoListener.onRewardedVideoShownError(AdmobMediator.this, null, 6);
                }
            }

            @Override
            public void onAdImpression() {
                ChocolateLogger.i(LOG_TAG, "showRewardedAd onAdImpression");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                ChocolateLogger.i(LOG_TAG, "showRewardedAd onAdShowedFullScreenContent");
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoShown(AdmobMediator.this, ad);
                }
            }
        });

        if (getActivity() != null) {
            ad.setImmersiveMode(true);
            ad.show(getActivity(), new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    ChocolateLogger.i(LOG_TAG, "showRewardedAd onUserEarnedReward rewardItem: " + rewardItem + " mMediationRewardVideoListener: " + mMediationRewardVideoListener);
                    // The rewardEarned flag limits the completion callback to one per instance,
                    // whatever the number of reward events.
                    if (mMediationRewardVideoListener != null && !rewardEarned) {
                        rewardEarned = true;
                        mMediationRewardVideoListener.onRewardedVideoCompleted(AdmobMediator.this, null);
                    }
                }
            });
        } else {
            if (mMediationRewardVideoListener != null) {
                // Code 10 again marks that no activity was available to show the ad.
                mMediationRewardVideoListener.onRewardedVideoShownError(AdmobMediator.this, null, 10);
            }
        }
    }

    /**
     * In preparation for calling loadBannerAdInstances() and the full-screen and native loads
     */
    private void prepareBannerPartner() {
        // Start of the elapsed-time window that the no-fill trackers measure during fallback.
        startTime = System.currentTimeMillis();
        // Example: current partner A with related [B, C] becomes [B, C, A]; if partnerComparator
        // sorts that to [C, A, B], C becomes current and [A, B] remain as fallbacks.
        getRelatedPartners().add(mPartner);
        Collections.sort(getRelatedPartners(), partnerComparator);
        mPartner = getRelatedPartners().removeFirst();
    }
}
