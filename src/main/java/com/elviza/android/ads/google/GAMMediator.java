/*
 * Adapts the Google Mobile Ads SDK, through its Ad Manager classes, to the Mediator contract. It
 * loads and shows banner, native, interstitial, app-open, rewarded and pre-roll video ads, and
 * reports each outcome to the listener it inherits for that format. Banner, native, interstitial
 * and rewarded loads first call prepareBannerPartners to pick the best-ranked partner. Each load
 * failure then sends a no-fill tracker, makes the next related partner current in mPartner and
 * reruns the same load, until one fills or none are left. Loaded interstitial and rewarded ads sit
 * in a static map shared by every instance until shown, and the app-open ad and its load time are
 * also static; banners and native ads go through the shared Cache. The static accessors let the
 * anonymous callbacks read and change the instance's fields.
 */
package com.elviza.android.ads.google;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.VisibleForTesting;

import com.elviza.android.ads.AdRequest;
import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.MediationBannerListener;
import com.elviza.android.ads.MediationNativeAdListener;
import com.elviza.android.ads.MediationPrerollVideoListener;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.elviza.android.ads.admob.TemplateViewHelper;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one current partner in the inherited mPartner at a time. Load failures replace it with the
 * next related partner, so every log line and cache key built after a failure refers to the newer
 * partner.
 */
public class GAMMediator extends Mediator {
    private static final String LOG_TAG = "GAMMediator";
    /**
     * The banner view being loaded or shown. Each banner attempt replaces it with a new view, or
     * with a cached view for the same partner, size and placement that was built with the same
     * Context. isAdaptiveBannerAd and getAdSizeString read its size.
     */
    private AdManagerAdView bannerAdView;
    /**
     * Screen orientation, captured only by loadRewardedInstances and appended to fullscreen cache
     * keys when orientation caching is on. Until a rewarded load runs on this instance it holds 0,
     * and that 0 then appears in interstitial keys.
     */
    private int orientation;
    /**
     * Set by the first earned-reward callback so onRewardedVideoCompleted fires at most once per
     * instance; nothing here clears it.
     */
    private boolean rewardGranted;
    /**
     * Set by the first banner click so onBannerAdClicked fires at most once per instance; nothing
     * here clears it.
     */
    private boolean bannerClicked;
    /**
     * When true, pre-roll ad URLs get a tfcd=1 parameter appended before the player is built.
     */
    private boolean childDirected;

    /**
     * Pre-roll player created on the main thread by loadPreRollAd. clear, pause and resume forward
     * to it and do nothing while it is null.
     */
    private GoogleVideoController videoController;
    /**
     * Kept from the latest renderNativeAdView call so destroyNative can release that same helper.
     */
    private TemplateViewHelper templateViewHelper;

    /**
     * Loaded interstitial and rewarded ads shared by every instance in the process, keyed by
     * getFullscreenAdKey. An entry stays until a show call removes it, so a later instance with
     * the same key reuses it without a network load. Hashtable synchronizes each single get, put
     * and remove.
     */
    private static Map<String, Object> fullscreenAdCache = new Hashtable<>();

    /**
     * The single app-open ad shared by all instances. It is set on load and set back to null when
     * the ad is dismissed or fails to show.
     */
    private static AppOpenAd cachedAppOpenAd;
    /**
     * Wall-clock milliseconds when cachedAppOpenAd was loaded; hasCachedAppOpenAd measures its age
     * from this value.
     */
    private static long appOpenAdLoadTime;

    public GAMMediator(Partner partner, Context context) {
        super(partner, context);
        ChocolateLogger.i(LOG_TAG, "GAMMediator(parter, context)");

        // Only the request present once the superclass constructor returns is checked; a null
        // request or COPPA off leaves childDirected false.
        if(null != mLvdoAdRequest && mLvdoAdRequest.isCOPPAEnabled())
        {
            childDirected = true;
        }
    }

    /**
     * Runs three steps, each guarded so a failure in one does not skip the next: consent
     * defaulting, family-policy request settings, then SDK initialization. The partners list is
     * not used.
     */
    @Override
    public void init(final Context context, List<Partner> partners) {
        try {
            if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()
                    && ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.UNKNOWN) {
                // Only an UNKNOWN status is overwritten, so a status already recorded for the user
                // is kept.
                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
            }
        } catch (Throwable e) {
            ChocolateLogger.e(LOG_TAG, "init. consent failed", e);
        }
        try {
            if (ElviZaAds.getGoogleFamilyPolicyMode() != (ElviZaAds.GoogleFamilyPolicyMode.none)) {
                // toBuilder starts from the current global configuration, so only child-directed
                // treatment and the G content rating change and other settings survive. The
                // configuration is process-wide, so it applies to every later request, not only
                // this mediator's.
                RequestConfiguration requestConfiguration = MobileAds.getRequestConfiguration()
                        .toBuilder()
                        .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                        .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                        .build();
                MobileAds.setRequestConfiguration(requestConfiguration);
            }
        } catch (Throwable e) {
            ChocolateLogger.e(LOG_TAG, "init. family policy mode", e);
        }
        // Initialization runs even when both earlier steps threw.
        MobileAds.initialize(context);
    }

    @Override
    public boolean isSkipButtonOverlayEnabled()
    {
        return false;
    }

    @Override
    public boolean isConcurrentRequestAllowed(String type) {
        return true;
    }

    /**
     * Formats the banner size as width/height in dp, for example 320/50. Returns null until a
     * banner view with a size exists.
     */
    private String getAdSizeString() {
        if (bannerAdView != null && bannerAdView.getAdSize() != null) {
            String googleAdSizeString = bannerAdView.getAdSize().getWidth() + "/" + bannerAdView.getAdSize().getHeight();
            ChocolateLogger.i(LOG_TAG, "getGoogleAdSizeString: " + googleAdSizeString);
            return googleAdSizeString;
        } else {
            return null;
        }
    }

    /**
     * Any orientation other than portrait, including undefined, is mapped to the landscape
     * app-open constant.
     */
    private int getAppOpenOrientation() {
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT;
        } else {
            return AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE;
        }
    }


    /**
     * Releases only the pre-roll player; banner, native and fullscreen ads are left as they are.
     */
    @Override
    public void clear() {
        if (videoController != null) {
            videoController.release();
        }
    }

    @Override
    public void showPushdownAd() {
        // N/A
    }

    @Override
    public void pause() {
        if (videoController != null) {
            videoController.pause();
        }
    }

    @Override
    public void resume() {
        if (videoController != null) {
            videoController.resume();
        }
    }

    /**
     * An app-open ad counts as cached only while it is under four hours old. A stale ad stays in
     * the static field but is treated as absent, so loadAppOpenAd fetches a new one.
     */
    private boolean hasCachedAppOpenAd() {
        return cachedAppOpenAd != null && isAppOpenAdFresh(4);
    }

    private boolean isAppOpenAdFresh(long appOpenAdTTLHours) {
        // With a TTL of 4 the limit is 3600000 * 4 = 14400000 ms. An ad loaded 14000000 ms ago is
        // fresh, but one loaded exactly 14400000 ms ago is not, because the comparison is strict.
        // appOpenAdLoadTime starts at 0, so before any load the age is far past the limit.
        return (new Date().getTime() - appOpenAdLoadTime) < (3600000 * appOpenAdTTLHours);
    }

    @Override
    public boolean isAdReadyToShow() {
        // App-open requests are checked first. After that the partner type is matched by
        // substring, so a type containing both words is treated as interstitial. Types matching
        // neither word defer to the superclass.
        if(mLvdoAdRequest != null && mLvdoAdRequest.isAppOpenAdRequest())
        {
            return hasCachedAppOpenAd();
        }else if(mPartner.getType().contains("interstitial")){
            return isRewardedOrInterstitialReady(false);
        }else if(mPartner.getType().contains("rewardvideo")){
            return isRewardedOrInterstitialReady(true);
        }
        return super.isAdReadyToShow();
    }

    private boolean hasValidActivity() {
        // An app-open ad is shown only when an activity exists and is neither finishing nor
        // destroyed.
        return getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed();
    }

    /**
     * Readiness depends on finding an entry of the right class under the current key, which is
     * built from mPartner and possibly orientation. An interstitial stored under the same key does
     * not make a rewarded ad ready, and the reverse also holds.
     */
    private boolean isRewardedOrInterstitialReady(boolean isRewardedAd) {
            if(isRewardedAd){
                return getCachedRewarded() != null;
            }else{
                return getCachedInterstitial() != null;
            }
    }

    @Override
    public boolean isGDPRReady() {
        return true;
    }

    @Override
    public void loadPreRollAd() {
        // Pre-roll is refused with code 0 on API level 23 or lower, and with code 4 when the
        // partner has no secure ad URL. Both failures are reported at once, without building a
        // player.
        if (Build.VERSION.SDK_INT <= 23) {
            mPrerollVideoListener.onPrerollAdFailed(this, getAdView(), 0, null);
            return;
        }
        if (mPartner.isAdURLSecure()) {
            ChocolateLogger.i(LOG_TAG, "Preroll Google AD URL: " + mPartner.getAdUnitId());
            String adUrl = mPartner.getAdURLSecure();
            if (childDirected) {
                // The flag is joined to the URL as given, with & as separator.
                adUrl += "&tfcd=1";
            }
            // The anonymous Runnable can only capture an effectively final variable, so the
            // possibly extended URL is copied here.
            final String finalAdUrl = adUrl;
            // The controller is a View that showPreRollAd adds to a container, so it is created
            // and set up on the main looper's thread whatever thread calls this. Setup errors on
            // that thread are reported as code 3.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run()
                {
                    try {
                        GooglePrerollAdListener googlePrerollAdListener = new GooglePrerollAdListener(GAMMediator.this, mPartner, mPrerollVideoListener);
                        videoController = new GoogleVideoController(mContext, finalAdUrl, mPlacement, googlePrerollAdListener, mLvdoAdRequest);
                        videoController.setUpPlayer();
                    }
                    catch(Exception e)
                    {
                        ChocolateLogger.e(LOG_TAG, "loadPreRollAd failed:", e);
                        mPrerollVideoListener.onPrerollAdFailed(GAMMediator.this, getAdView(), 3, null);
                    }
                }
            });
        } else {
            mPrerollVideoListener.onPrerollAdFailed(this, getAdView(), 4, null);
        }
    }

    @Override
    public void showPreRollAd(ViewGroup container) {
        if (container != null) {
            // The container is emptied first, so earlier content is gone even when playback cannot
            // start.
            container.removeAllViews();
            if (videoController != null) {
                container.addView(videoController);
                videoController.playAd();
                return;
            } else {
                ChocolateLogger.i(LOG_TAG, "Google Video Controller is not available to play ad...");
            }
        }
        // Reached when the container is null or no controller was prepared; both cases report code
        // 3.
        mPrerollVideoListener.onPrerollAdFailed(this, getAdView(), 3, null);
    }

    @Override
    public void loadNativeAd() {
        // The best-ranked partner is chosen before loading, as for banner, interstitial and
        // rewarded loads.
        prepareBannerPartners();
        loadNativeAdInstance();
    }

    @Override
    public View renderNativeAdView() {
        // Each call builds a fresh helper with the current template, replacing any earlier one, so
        // destroyNative only releases the latest.
        templateViewHelper = new TemplateViewHelper(mContext, template);
        // The native object must be a Google NativeAd, or the cast throws.
        templateViewHelper.bindNativeAd((NativeAd) getNativeAdObject());
        return templateViewHelper.getNativeAdView();
    }

    @Override
    public void destroyNative()
    {
        // Errors while destroying are logged and not passed on; with no helper rendered yet,
        // nothing happens.
        try {
            if (templateViewHelper != null) {
                templateViewHelper.destroy();

                ChocolateLogger.i(LOG_TAG, "destroyNative-2. " + mPartner.getPartnerName()  + " placement: " + mPlacement + " template: " + template);
            }
        }
        catch (Exception e)
        {
            ChocolateLogger.e(LOG_TAG, "destroyNative: ", e);
        }
    }

    @Override
    public void loadRewardedAd() {
        prepareBannerPartners();
        loadRewardedInstances();
    }

    @Override
    public void loadInterstitialAd() {
        // App-open requests enter through the interstitial load, skip partner preparation and use
        // mPartner as it stands, with no fallback to other partners.
        if (mLvdoAdRequest.isAppOpenAdRequest()) {
            loadAppOpenAd();
            return;
        }
        prepareBannerPartners();
        loadInterstitialInstances();
    }

    @Override
    public void loadAppOpenAd() {
        // A fresh cached app-open ad is reported as loaded without a network call. This holds even
        // if another instance or ad unit loaded it, because the static cache holds a single ad.
        if (hasCachedAppOpenAd()) {
            ChocolateLogger.i(LOG_TAG, "loadAppOpenAd.  found cached App Open Ad. placement: " + mPlacement + " adUnitId: " + mPartner.getAdUnitId());
            if(mInterstitialListener != null) {
                mInterstitialListener.onInterstitialLoaded(this, cachedAppOpenAd);
            }
            return;
        }

        ChocolateLogger.i(LOG_TAG, "loadAppOpenAd.  App Open Ad not in cache; fetch now. adUnitId: " + mPartner.getAdUnitId());
        AppOpenAd.AppOpenAdLoadCallback loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        // The ad and its load time are stored before the listener is told, so a
                        // show call made from within the listener finds it.
                        cachedAppOpenAd = ad;
                        appOpenAdLoadTime = new Date().getTime();
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialLoaded(GAMMediator.this, ad);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Called when the ad could not be loaded for this ad generator.
                        ChocolateLogger.i(LOG_TAG, "loadAppOpenAd. onAdFailedToLoad " + loadAdError);
                        if (mInterstitialListener != null) {
                            // Every load failure is reported with the SDK's internal-error code,
                            // and the SDK's own error code is passed as the message string.
                            mInterstitialListener.onInterstitialFailed(GAMMediator.this, null, com.google.android.gms.ads.AdRequest.ERROR_CODE_INTERNAL_ERROR, loadAdError.getCode() + "");
                        }
                    }
                };

        AdManagerAdRequest request = createAdRequest();
        // Loads with the Application context and the current orientation. The Ad Manager request
        // is passed as its AdRequest supertype.
        AppOpenAd.load((Application) mContext.getApplicationContext(), mPartner.getAdUnitId(), (com.google.android.gms.ads.AdRequest) request, getAppOpenOrientation(), loadCallback);
    }

    @Override
    public void showAppOpenAd() {
        ChocolateLogger.i(LOG_TAG, "showAppOpenAd " + mPlacement + " adUnitId: " + mPartner.getAdUnitId());

        // Without a usable activity the listener receives a dismissal, not a failure.
        if (hasValidActivity() == false) {
            ChocolateLogger.w(LOG_TAG, "showAppOpenAd " + mPlacement + " Cannot show App Open Ad. Invalid Current Activity.");
            if(mInterstitialListener != null) {
                mInterstitialListener.onInterstitialDismissed(this, mPlacement);
            }
            return;
        }

        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // The ad is dropped once dismissed, so the next loadAppOpenAd fetches a
                        // new one instead of reusing a shown ad.
                        cachedAppOpenAd = null;
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialDismissed(GAMMediator.this, getPlacementForDismiss(GAMMediator.this));
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // A failure to show is reported as a dismissal, and the ad is dropped as
                        // on dismissal.
                        cachedAppOpenAd = null;
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialDismissed(GAMMediator.this, getPlacementForDismiss(GAMMediator.this));
                        }
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        if (mInterstitialListener != null) {
                            // The shown event uses getPlacement and dismissal uses
                            // getPlacementForDismiss; both return mPlacement.
                            mInterstitialListener.onInterstitialShown(GAMMediator.this, getPlacement(GAMMediator.this));
                        }
                    }
                };

        // The callback is attached before show so no event from this showing is missed. The code
        // uses cachedAppOpenAd directly, so a prior load must have filled it.
        cachedAppOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
        cachedAppOpenAd.setImmersiveMode(true);
        cachedAppOpenAd.show(getActivity());
    }

    /**
     * Builds the listener first, then either reuses a cached view or creates, sizes and loads a
     * new one. Each retry after a failure calls this again with the next partner as mPartner, so
     * each attempt gets its own view.
     */
    private void loadBannerAdInstances() {
        ChocolateLogger.i(LOG_TAG, "loadBannerAdInstances() number of instances: " + getRelatedPartners().size());
        AdListener adListener = new AdListener() {
            /**
             * Called when an ad is clicked.
             */
            @Override
            public void onAdClicked() {
                // Only the first click on this instance is forwarded, because bannerClicked is set
                // here and never cleared.
                if (getBannerListenerForClickCheck(GAMMediator.this) != null && isBannerClicked(GAMMediator.this) == false) {
                    setBannerClicked(GAMMediator.this, true);
                    getBannerListenerForClick(GAMMediator.this).onBannerAdClicked(GAMMediator.this, getBannerAdView(GAMMediator.this));
                    ChocolateLogger.i(LOG_TAG, "banner onAdClicked()");
                }
            }

            @Override
            public void onAdImpression() {
                ChocolateLogger.i(LOG_TAG, "banner onAdImpression()");
            }

            @Override
            public void onAdOpened() {
                ChocolateLogger.i(LOG_TAG, "banner onAdOpened()");
            }

            @Override
            public void onAdClosed() {
                if (getBannerListenerForClosed(GAMMediator.this) != null) {
                    // The null check and the call use differently named accessors that both return
                    // mBannerListener.
                    getBannerListenerForClose(GAMMediator.this).onBannerAdClosed(GAMMediator.this, getBannerAdView(GAMMediator.this));
                    ChocolateLogger.i(LOG_TAG, "banner onAdClosed()");
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                ChocolateLogger.i(LOG_TAG, "banner ad failed: " + loadAdError + " adUnitId: " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId() + " size: " + getAdSizeForLog(GAMMediator.this));
                // Example with two related partners queued: the first failure reports no-fill for
                // the current partner, makes the next one current and reloads. The listener gets
                // onBannerAdFailed only when none are left, with a null message for no-fill.
                if (getRelatedPartners().size() > 0) {
                    // Elapsed time counts from prepareBannerPartners, not from this attempt.
                    // Attempts failing after 800 ms and then 700 ms more report 800 and 1500.
                    sendNoFillTracker(mContext, GAMMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(LOG_TAG, "banner failed; will make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    retryBannerLoad(GAMMediator.this);
                } else if (getBannerListenerForFailed(GAMMediator.this) != null) {
                    getBannerListenerToFail(GAMMediator.this).onBannerAdFailed(GAMMediator.this, getBannerAdView(GAMMediator.this), loadAdError.getCode(), getErrorCodeString(loadAdError));
                    ChocolateLogger.i(LOG_TAG, "banner failed.  no more instances left.");
                }
            }

            @Override
            public void onAdLoaded() {
                // Caches the view under partner name, size and placement, so a later request with
                // the same key and Context reuses it. This also runs on the cache-hit path below,
                // which stores the same view again.
                Cache.putView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement, bannerAdView);
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdLoaded(GAMMediator.this, bannerAdView);
                }
            }
        };

        try {
            View cachedView = Cache.getView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            if (cachedView != null) {
                // A cached view is reused only if it was created with this exact Context. A view
                // from another Context is evicted and a new one is loaded.
                if (cachedView.getContext() != null && cachedView.getContext().equals(mContext)) {
                    ChocolateLogger.i(LOG_TAG, "BannerCache. found banner view in cache: " + cachedView + " for key: " + mPartner.getPartnerName());
                    bannerAdView = (AdManagerAdView) cachedView;
                    bannerAdView.setAdListener(adListener);
                    // Calling the listener directly makes a cache hit behave like a fresh load,
                    // including re-caching and notifying the banner listener.
                    adListener.onAdLoaded();
                    return;
                } else {
                    ChocolateLogger.w(LOG_TAG, "BannerCache. found banner view in cache, but different original context.  view context: " + cachedView.getContext()
                            + " current: " + mContext + " for key: " + mPartner.getPartnerName());
                    Cache.removeView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
                }
            }
        } catch (Throwable e) {
            // Any exception while reading the cache is logged and falls through to a fresh load.
            ChocolateLogger.e(LOG_TAG, "cached native ad failed: " + e);
        }

        bannerAdView = new AdManagerAdView(mContext);

        com.google.android.gms.ads.AdSize bannerAdSize = getBannerAdSize();
        // For BANNER_320_50 with adaptive banners enabled, the view accepts both the adaptive size
        // and the fixed 320x50, and the served ad decides which one is used. Other sizes get the
        // single size from getBannerAdSize.
        if (mAdSize.equals(AdSize.BANNER_320_50)) {
            if (ElviZaAds.isShowAdaptiveBannerAdsWhenAvailable()) {
                bannerAdView.setAdSizes(bannerAdSize, com.google.android.gms.ads.AdSize.BANNER);
            } else {
                bannerAdView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
            }
        } else {
            bannerAdView.setAdSize(bannerAdSize);
        }

        bannerAdView.setAdUnitId(mPartner.getAdUnitId());
        // Banner video starts muted.
        bannerAdView.getVideoController().mute(true);
        bannerAdView.setAdListener(adListener);
        bannerAdView.loadAd(createAdRequest());
    }

    /**
     * Reuses an interstitial already in the shared cache under the current key; otherwise it
     * starts a load, and the result arrives in loadCallback. Load failures walk the related
     * partners the same way banners do. Exceptions thrown while starting the load are reported as
     * code 3.
     */
    private void loadInterstitialInstances() {
        ChocolateLogger.i(LOG_TAG, "loadInterstitialInstances #instances: " + getRelatedPartners().size());
        AdManagerInterstitialAdLoadCallback loadCallback = new AdManagerInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                // The key is computed when the load completes, from the mPartner that is current
                // at that moment.
                fullscreenAdCache.put(getFullscreenAdKey(), interstitialAd);
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialLoaded(GAMMediator.this, interstitialAd);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                ChocolateLogger.i(LOG_TAG, "loadInterstitialInstances onAdFailedToLoad error: " + loadAdError + " adUnitId: " + mPartner.getAdUnitId());
                if (getRelatedPartners().size() > 0) {
                    ChocolateLogger.i(LOG_TAG, "loadInterstitialInstances onAdFailedToLoad sent no-fill for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId() + " error: " + loadAdError);
                    sendNoFillTracker(mContext, GAMMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(LOG_TAG, "loadInterstitialInstances onAdFailedToLoad make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    retryInterstitialLoad(GAMMediator.this);
                } else {
                    if (mInterstitialListener != null) {
                        mInterstitialListener.onInterstitialFailed(GAMMediator.this, null, loadAdError.getCode(), getErrorCodeString(loadAdError));
                    }
                }
            }
        };

        AdManagerInterstitialAd interstitialAd = getCachedInterstitial();
        try {
            String message;
            if (interstitialAd != null) {
                mInterstitialListener.onInterstitialLoaded(this, interstitialAd);
                message = "loadInterstitialInstances: has cached interstitial ad";
            } else {
                // The load is asynchronous, so the logged message only confirms that the request
                // started.
                AdManagerInterstitialAd.load(mContext, mPartner.getAdUnitId(), createAdRequest(), loadCallback);
                message = "loadInterstitialInstances adUnitId: " + mPartner.getAdUnitId();
            }
            ChocolateLogger.i(LOG_TAG, message);
        } catch (Throwable e) {
            ChocolateLogger.e(LOG_TAG, "loadInterstitialInstances failed:", e);
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(this, null, 3, null);
            }
        }
    }


    private void loadNativeAdInstance() {
        // The cache key joins the native size string and the template number, so each template is
        // cached separately under the same partner and placement.
        Object nativeAd = Cache.getAdObject(mPartner.getPartnerName(), AdSize.NATIVE.toString() + template, mPlacement);
        if(nativeAd != null)
        {
            ChocolateLogger.i(LOG_TAG, "loadNativeAd found in cache: " + mPartner.getPartnerName() + " placement: " + mPlacement + " template: " + template);
            nativeAdListener.onNativeAdLoaded(this, nativeAd);
            return;
        }

        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                ChocolateLogger.i(LOG_TAG, "native ad failed: " + loadAdError + " adUnitId: " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                // Same partner waterfall as banners. When none are left, errors thrown by the
                // listener are logged and not passed on.
                if (getRelatedPartners().size() > 0) {
                    sendNoFillTracker(mContext, GAMMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(LOG_TAG, "native ad failed; will make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    retryNativeLoad(GAMMediator.this);
                } else if (getNativeAdListener(GAMMediator.this) != null) {
                    try {
                        getNativeAdListenerForFailed(GAMMediator.this).onNativeAdFailed(GAMMediator.this, loadAdError.getCode(), getErrorCodeString(loadAdError));
                        ChocolateLogger.w(LOG_TAG, "native ad failed. no more attempts left.");
                    } catch (Throwable t) {
                        ChocolateLogger.w(LOG_TAG, "native ad failed. no more attempts left.", t);
                    }
                }
            }

            @Override
            public void onAdOpened() {
                ChocolateLogger.i(LOG_TAG, "native onAdOpened");
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad..
                try {
                    // Every click is forwarded; unlike banners there is no once-only flag.
                    // Listener errors are logged.
                    getNativeAdListenerForClick(GAMMediator.this).onNativeAdClicked(GAMMediator.this);
                    ChocolateLogger.w(LOG_TAG, "onAdClicked");
                }catch (Throwable e) {
                    ChocolateLogger.e(LOG_TAG, "onAdClicked", e);
                }
            }

            @Override
            public void onAdImpression() {
                ChocolateLogger.i(LOG_TAG, "native onAdImpression");
            }

            @Override
            public void onAdClosed() {
                // Code to be executed on ad close.
                try {
                    ((NativeAd) getNativeAdObjectFor(GAMMediator.this)).destroy();
                    ChocolateLogger.w(LOG_TAG, "onAdClosed  native ad destroyed");
                }catch (Throwable e){
                    ChocolateLogger.e(LOG_TAG, "onAdClosed", e);
                }
            }

            // Success is handled by the native-ad callback on the builder, so this stays empty.
            @Override
            public void onAdLoaded() {
            }
        };

        AdLoader adLoader = new AdLoader.Builder(mContext, mPartner.getAdUnitId())
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // The ad is stored in Cache before the listener is told, so later requests
                        // with the same template and placement reuse it.
                        Cache.putAdObject(mPartner.getPartnerName(), AdSize.NATIVE.toString() + template, mPlacement, nativeAd);
                        nativeAdListener.onNativeAdLoaded(GAMMediator.this, nativeAd);
                    }
                })
                .withAdListener(adListener)
                .build();
        ChocolateLogger.i(LOG_TAG, "loadNativeAd. " + mPartner.getPartnerName() + " placement: " + mPlacement + " template: " + template);
        adLoader.loadAd(createAdRequest());
    }

    private void loadRewardedInstances() {
        ChocolateLogger.i(LOG_TAG, "loadRewardedInstances # instances: " + getRelatedPartners().size());
        RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                fullscreenAdCache.put(getFullscreenAdKey(), rewardedAd);
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoLoaded(GAMMediator.this, rewardedAd);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Code to be executed when the rewarded ad fails to load.
                ChocolateLogger.i(LOG_TAG, "loadRewardedInstances onAdFailedToLoad error: " + loadAdError + " adUnitId: " + mPartner.getAdUnitId());
                if (getRelatedPartners().size() > 0) {
                    ChocolateLogger.i(LOG_TAG, "loadRewardedInstances onRewardedVideoAdFailedToLoad sent no-fill for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    sendNoFillTracker(mContext, GAMMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(LOG_TAG, "loadRewardedInstances onRewardedVideoAdFailedToLoad make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    retryRewardedLoad(GAMMediator.this);
                } else {
                    if (mMediationRewardVideoListener != null) {
                        mMediationRewardVideoListener.onRewardedVideoFailed(GAMMediator.this, null, loadAdError.getCode(), getErrorCodeString(loadAdError));
                    }
                }
            }
        };

        // Orientation must be captured before the lookup, because getFullscreenAdKey uses it both
        // to find a cached rewarded ad and, on load, to store the new one.
        orientation = mContext.getResources().getConfiguration().orientation;
        RewardedAd rewardedAd = getCachedRewarded();
        try {
            if (rewardedAd != null) {
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoLoaded(GAMMediator.this, rewardedAd);
                }
                ChocolateLogger.i(LOG_TAG, "loadRewardedInstances ad already loaded; use it.");
            } else {
                ChocolateLogger.i(LOG_TAG, "loadRewardedInstances: " + mPartner.getAdUnitId());
                // The load is asynchronous; success stores the ad in the shared cache before
                // notifying. Exceptions while starting it are reported as code 3.
                RewardedAd.load(mContext, mPartner.getAdUnitId(), createAdRequest(), loadCallback);
            }
        } catch (Exception e) {
            ChocolateLogger.e(LOG_TAG, "loadRewardedInstances failed:", e);
            if (mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoFailed(GAMMediator.this, null, 3, null);
            }
        }
    }


    @Override
    public void showRewardedAd() {
        // Reports an invalid-request failure when no rewarded ad of the right class is cached
        // under the current key.
        final RewardedAd rewardedAd = getCachedRewarded();
        if (rewardedAd == null) {
            ChocolateLogger.e(LOG_TAG, "show interstitial ad. interstitial ad is null. key: " + getFullscreenAdKey());
            if (mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoFailed(GAMMediator.this, null, com.google.android.gms.ads.AdRequest.ERROR_CODE_INVALID_REQUEST, null);
            }
            return;
        }

        ChocolateLogger.i(LOG_TAG, " showRewardedAd");
        // Removed before showing, so the ad cannot be shown twice and the next load fetches a new
        // one. If no activity exists below, the ad is already gone from the cache.
        fullscreenAdCache.remove(getFullscreenAdKey());

        final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                ChocolateLogger.i(LOG_TAG, "showRewardedAd onAdShowedFullScreenContent");

                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoShown(GAMMediator.this, rewardedAd);
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                ChocolateLogger.i(LOG_TAG, " showRewardedAd onAdFailedToShowFullScreenContent error: "+ adError);
                if (mMediationRewardVideoListener != null) {
                    // A failure to show is reported as a shown-error with code 6.
                    mMediationRewardVideoListener.onRewardedVideoShownError(GAMMediator.this, null, 6);
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                ChocolateLogger.i(LOG_TAG, "showRewardedAd onRewardedVideoAdClosed");
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoDismissed(GAMMediator.this, rewardedAd);
                }
            }

            @Override
            public void onAdImpression() {
                // Called when an impression is recorded for an ad.
                ChocolateLogger.i(LOG_TAG, "showRewardedAd onAdImpression");
            }
        };
        // The callback is attached before show so the shown and dismissed events are not missed.
        rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
        if (getActivity() != null) {
            rewardedAd.setImmersiveMode(true);
            rewardedAd.show(getActivity(), new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Handle the reward.
                    ChocolateLogger.i(LOG_TAG, "showRewardedAd onUserEarnedReward rewardItem: " + rewardItem + " mMediationRewardVideoListener: " + mMediationRewardVideoListener);
                    // The reward is reported at most once per instance, and null is passed in
                    // place of the reward item.
                    if (mMediationRewardVideoListener != null && isRewardGranted(GAMMediator.this) == false) {
                        setRewardGranted(GAMMediator.this, true);
                        mMediationRewardVideoListener.onRewardedVideoCompleted(GAMMediator.this, null);
                    }
                }
            });
        } else {
            if (mMediationRewardVideoListener != null) {
                // With no activity the ad is not shown and code 10 is reported.
                mMediationRewardVideoListener.onRewardedVideoShownError(GAMMediator.this, null, 10);
            }
        }
    }

    @Override
    public void showInterstitialAd() {
        // App-open requests are redirected here, matching the redirect in loadInterstitialAd.
        if(mLvdoAdRequest.isAppOpenAdRequest())
        {
            showAppOpenAd();
            return;
        }

        final AdManagerInterstitialAd adManagerInterstitialAd = getCachedInterstitial();
        if (adManagerInterstitialAd == null) {
            ChocolateLogger.e(LOG_TAG, "show interstitial ad. interstitial ad is null. key: " + getFullscreenAdKey());
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(GAMMediator.this, null, com.google.android.gms.ads.AdRequest.ERROR_CODE_INVALID_REQUEST, null);
            }
            return;
        }

        // The entry is removed before showing, as for rewarded ads, so a second show reports an
        // invalid request unless a new load filled the key.
        fullscreenAdCache.remove(getFullscreenAdKey());
        if (getActivity() != null) {
            adManagerInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    ChocolateLogger.i(LOG_TAG, "loadInterstitialAd onAdDismissedFullScreenContent()");
                    if (mInterstitialListener != null) {
                        mInterstitialListener.onInterstitialDismissed(GAMMediator.this, adManagerInterstitialAd);
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    ChocolateLogger.i(LOG_TAG, "show interstitial ad. onAdFailedToShowFullScreenContent. adError: " + adError);
                    if (mInterstitialListener != null) {
                        // A failure to show is reported as a dismissal with a null ad, not as a
                        // failure.
                        mInterstitialListener.onInterstitialDismissed(GAMMediator.this, null);
                    }
                }

                @Override
                public void onAdImpression() {
                    // Called when an impression is recorded for an ad.
                    ChocolateLogger.i(LOG_TAG, "show interstitial ad. onAdImpression()");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    ChocolateLogger.i(LOG_TAG, "show interstitial ad. onAdShowedFullScreenContent()");
                    if (mInterstitialListener != null) {
                        mInterstitialListener.onInterstitialShown(GAMMediator.this, adManagerInterstitialAd);
                    }
                }
            });
            adManagerInterstitialAd.show(getActivity());
        } else {
            if (mInterstitialListener != null) {
                // With no activity the ad is not shown and code 10 is reported.
                mInterstitialListener.onInterstitialFailed(GAMMediator.this, null, 10, null);
            }
        }
    }

    private AdManagerInterstitialAd getCachedInterstitial() {
        return (AdManagerInterstitialAd) getFullscreenAd(false);
    }


    private RewardedAd getCachedRewarded() {
        return (RewardedAd) getFullscreenAd(true);
    }

    private Object getFullscreenAd(boolean isRewarded) {
        // Returns the entry under the current key only if its class matches the requested kind. A
        // missing entry or a class mismatch gives null.
        Object fullscreenAd =  fullscreenAdCache.get(getFullscreenAdKey());
        if (isRewarded && fullscreenAd instanceof RewardedAd) {
            return fullscreenAd;
        } else if (isRewarded == false && fullscreenAd instanceof AdManagerInterstitialAd) {
            return fullscreenAd;
        }
        return null;
    }

    private void logRelatedPartners() {
        // Lists each queued partner's type, name, id and network id in the log.
        for (Partner partner : getRelatedPartners()) {
            ChocolateLogger.i(LOG_TAG, "loadRewardedAd. instance: " + partner.getType() + " " + partner.getPartnerName() + " " + partner.getPartnerId() + " " + partner.getAdNetworkId());
        }
    }

    private String getFullscreenAdKey() {
        // Example: type interstitial, ad unit U and portrait orientation (1) give interstitial/U/1
        // with orientation caching on, and interstitial/U with it off. If the setting check
        // throws, the key without orientation is returned.
        StringBuilder fullscreenAdKey = new StringBuilder(mPartner.getType() + "/" + mPartner.getAdUnitId());
        try {
            if (ElviZaAds.isOrientationCacheEnabled()) {
                fullscreenAdKey.append('/');
                fullscreenAdKey.append(orientation);
            }
        } catch (Throwable t) {
            ChocolateLogger.e(LOG_TAG, "fullscreenAdKey failed", t);
        }
        return fullscreenAdKey.toString();
    }

    private AdManagerAdRequest createAdRequest()
    {
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        try {
            // Copies each targeting key that has a string value. A null request or targeting
            // object, or any exception, is logged, and the request keeps the pairs added so far.
            if (mLvdoAdRequest.getCustomTargeting() != null && mLvdoAdRequest.getCustomTargeting().length() > 0) {
                Iterator<String> it = mLvdoAdRequest.getCustomTargeting().keys();
                while (it.hasNext()) {
                    String param = it.next();
                    String value = mLvdoAdRequest.getCustomTargeting().optString(param, null);
                    if (value != null) {
                        builder.addCustomTargeting(param, value);
                        ChocolateLogger.i(LOG_TAG, "addCustomTargeting: " + param + "=" + value);
                    }
                }
            }
        }catch (Exception e) {
            ChocolateLogger.e(LOG_TAG, "getAdRequest: ", e);
        }
        return builder.build();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public com.google.android.gms.ads.AdSize getBannerAdSize() {
        // The medium rectangle and leaderboard map to fixed sizes. Any other size gets the
        // adaptive size when that setting is on, and the fixed 320x50 BANNER otherwise.
        if (mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250)) {
            return com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE;
        } else if (mAdSize.equals(AdSize.LEADERBOARD_728_90)) {
            return com.google.android.gms.ads.AdSize.LEADERBOARD;
        }
        else if (ElviZaAds.isShowAdaptiveBannerAdsWhenAvailable()) {
            com.google.android.gms.ads.AdSize adaptiveAdSize = getAdaptiveBannerAdSize();
            ChocolateLogger.i(LOG_TAG, "getBannerAdSize: " + adaptiveAdSize);
            return adaptiveAdSize;
        } else {
            com.google.android.gms.ads.AdSize adSize = com.google.android.gms.ads.AdSize.BANNER;
            ChocolateLogger.i(LOG_TAG, "getBannerAdSize: " + adSize);
            return adSize;
        }
    }

    private com.google.android.gms.ads.AdSize getAdaptiveBannerAdSize() {
        // Converts the screen width from pixels to dp. For example, 1080 pixels at density 2.625
        // gives 411.43, truncated to 411. The SDK then picks a height for that width in the
        // current orientation.
        float density = mContext.getResources().getDisplayMetrics().density;
        float widthPixels = mContext.getResources().getDisplayMetrics().widthPixels;
        int adWidth = (int) (widthPixels / density);

        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, adWidth);
    }


    @Override
    public boolean isBannerSupported() {
        // Only the medium rectangle, 320x50 and leaderboard sizes are supported; any other size
        // returns false.
        if (mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250)) {
            return true;
        } else if (mAdSize.equals(AdSize.BANNER_320_50)) {
            return true;
        } else if (mAdSize.equals(AdSize.LEADERBOARD_728_90)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isAdaptiveBannerAd() {
        // True only for a 320x50 request whose loaded view differs from 320 in width and from 50
        // in height. For example, 411x64 returns true, while 411x50 and 320x50 return false.
        if (mAdSize.equals(AdSize.BANNER_320_50)) {
            if (bannerAdView != null && bannerAdView.getAdSize() != null) {
                if (bannerAdView.getAdSize().getWidth() != 320
                        && bannerAdView.getAdSize().getHeight() != 50) {
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public void showBannerAd() {
        // Showing a banner starts a fresh load through the partner waterfall; the loaded or cached
        // view reaches the listener through onBannerAdLoaded.
        prepareBannerPartners();
        loadBannerAdInstances();
    }


    private void prepareBannerPartners() {
        // Resets the start time used for no-fill timing. The current partner then goes back into
        // the related list, the list is sorted by partnerComparator, and the first entry becomes
        // current, so the best-ranked partner is tried first and the rest stay queued for
        // failures.
        startTime = System.currentTimeMillis();
        getRelatedPartners().add(mPartner);
        Collections.sort(getRelatedPartners(), partnerComparator);
        mPartner = getRelatedPartners().removeFirst();
    }

    /**
     * Static accessors that read or write one field of the given mediator; the anonymous callbacks
     * above reach instance state through them. Several differently named accessors return the same
     * field, and setters return the value they assigned.
     */
    public static int getTemplate(GAMMediator mediator) {
        return mediator.template;
    }

    public static boolean isBannerClicked(GAMMediator mediator) {
        return mediator.bannerClicked;
    }

    public static boolean setBannerClicked(GAMMediator mediator, boolean bannerClicked) {
        return mediator.bannerClicked = bannerClicked;
    }

    public static boolean isRewardGranted(GAMMediator mediator) {
        return mediator.rewardGranted;
    }

    public static boolean setRewardGranted(GAMMediator mediator, boolean rewardGranted) {
        return mediator.rewardGranted = rewardGranted;
    }

    public static String getPlacement(GAMMediator mediator) {
        return mediator.mPlacement;
    }

    public static String getPlacementForNative(GAMMediator mediator) {
        return mediator.mPlacement;
    }

    public static String getPlacementName(GAMMediator mediator) {
        return mediator.mPlacement;
    }

    public static String getPlacementForLoad(GAMMediator mediator) {
        return mediator.mPlacement;
    }

    public static String getPlacementForDismiss(GAMMediator mediator) {
        return mediator.mPlacement;
    }

    /**
     * Retries rerun the load with the mPartner the failure handler just set. No partner
     * preparation runs, so the queue is not sorted again and startTime is kept.
     */
    public static void retryInterstitialLoad(GAMMediator mediator) {
        mediator.loadInterstitialInstances();
    }
    public static void retryRewardedLoad(GAMMediator mediator) {
        mediator.loadRewardedInstances();
    }

    public static void retryBannerLoad(GAMMediator mediator) {
        mediator.loadBannerAdInstances();
    }
    public static void retryNativeLoad(GAMMediator mediator) {
        mediator.loadNativeAdInstance();
    }

    /**
     * Each banner listener accessor returns the same mBannerListener, read at call time, so a
     * listener replaced mid-load is the one notified.
     */
    public static MediationBannerListener getBannerListenerToFail(GAMMediator mediator){
        return mediator.mBannerListener;
    }
    public static MediationBannerListener getBannerListenerForClick(GAMMediator mediator){
        return mediator.mBannerListener;
    }
    public static MediationBannerListener getBannerListenerForClosed(GAMMediator mediator){
        return mediator.mBannerListener;
    }
    public static MediationBannerListener getBannerListenerForFailed(GAMMediator mediator){
        return mediator.mBannerListener;
    }
    public static MediationBannerListener getBannerListenerForClick2(GAMMediator mediator){
        return mediator.mBannerListener;
    }
    public static MediationBannerListener getBannerListenerForImpression(GAMMediator mediator){
        return mediator.mBannerListener;
    }
    public static MediationBannerListener getBannerListenerForClose(GAMMediator mediator){
        return mediator.mBannerListener;
    }
    public static MediationBannerListener getBannerListenerForClickCheck(GAMMediator mediator){
        return mediator.mBannerListener;
    }
    /**
     * Each native listener accessor returns the same nativeAdListener field, read at call time.
     */
    public static MediationNativeAdListener getNativeAdListener(GAMMediator mediator){
        return mediator.nativeAdListener;
    }

    public static MediationNativeAdListener getNativeAdListenerForClick(GAMMediator mediator){
        return mediator.nativeAdListener;
    }

    public static MediationNativeAdListener getNativeAdListenerUnused(GAMMediator mediator){
        return mediator.nativeAdListener;
    }

    public static MediationNativeAdListener getNativeAdListenerForFailed(GAMMediator mediator){
        return mediator.nativeAdListener;
    }

    /**
     * Returns the loaded native object, which the native close handler casts and destroys.
     */
    public static Object getNativeAdObjectFor(GAMMediator mediator){
        return mediator.getNativeAdObject();
    }
    public static MediationPrerollVideoListener getPrerollVideoListenerForFail(GAMMediator mediator){
        return mediator.mPrerollVideoListener;
    }

    public static MediationPrerollVideoListener getPrerollVideoListener(GAMMediator mediator){
        return mediator.mPrerollVideoListener;
    }

    public static AdManagerAdView getBannerAdView(GAMMediator mediator){
        return mediator.bannerAdView;
    }
    public static AdRequest getAdRequest(GAMMediator mediator){
        return mediator.mLvdoAdRequest;
    }
    public static String getFullscreenAdKeyFor(GAMMediator mediator){
        return mediator.getFullscreenAdKey();
    }

    /**
     * Replaces the pre-roll player without releasing the previous one, and returns the argument.
     */
    public static GoogleVideoController setVideoController(GAMMediator mediator, GoogleVideoController videoController) {
        mediator.videoController = videoController;
        return videoController;
    }

    public static GoogleVideoController getVideoController(GAMMediator mediator) {
        return mediator.videoController;
    }

    // No-fill (code 3) yields no error message
    public static String getErrorCodeString(LoadAdError loadAdError) {
        // A no-fill error gives null; any other code, such as 0, gives that code as text, here
        // "0".
        return loadAdError.getCode() != com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL ? loadAdError.getCode() + "" : null;
    }

    public static AppOpenAd setCachedAppOpenAd(AppOpenAd cachedAppOpenAd) {
        // Sets the shared app-open ad. It counts as cached only while its load time, set
        // separately, is under four hours old.
        return GAMMediator.cachedAppOpenAd = cachedAppOpenAd;
    }

    public static AppOpenAd getCachedAppOpenAd() {
        return cachedAppOpenAd;
    }

    public static long setAppOpenAdLoadTime(long appOpenAdLoadTime) {
        // Returns the argument. Setting the current time while an ad is stored makes
        // hasCachedAppOpenAd true for the next four hours.
        GAMMediator.appOpenAdLoadTime = appOpenAdLoadTime;
        return appOpenAdLoadTime;
    }

    /**
     * Returns the live static map itself, raw-typed, so changes made through it affect the lookups
     * of every instance.
     */
    public static Map getFullscreenAdCache() {
        return fullscreenAdCache;
    }
    /**
     * Both size accessors return the inherited mAdSize; the banner failure log uses this one.
     */
    public static AdSize getAdSizeForLog(GAMMediator mediator) {
        return mediator.mAdSize;
    }
    public static AdSize getAdSizeFor(GAMMediator mediator) {
        return mediator.mAdSize;
    }
}
