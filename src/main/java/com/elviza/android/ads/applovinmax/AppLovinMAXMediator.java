/*
 * Adapts the AppLovin MAX SDK to the Mediator contract for banner, interstitial and rewarded ads.
 * Each public load entry point first calls advancePartner to pick the first-ranked partner, then
 * reuses a cached ad or requests a new one. On a load failure the next partner is taken off the
 * related-partner list and the same load method runs again; once that list is empty, the outer
 * listener receives the failure. Loaded interstitial and rewarded objects are kept in Cache under
 * partner name, partner type and placement, and the show methods take them back out. The anonymous
 * SDK listeners reach this instance's state through the static accessors.
 */
package com.elviza.android.ads.applovinmax;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.applovin.sdk.AppLovinSdkUtils;
import com.elviza.android.ads.AdRequest;
import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.MediationBannerListener;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;

import java.util.Collections;
import java.util.List;

/**
 * One instance serves one placement. Its mPartner changes as failed partners are replaced, so
 * every Cache key and log line uses whichever partner is current at that moment.
 */
public class AppLovinMAXMediator extends Mediator {

    private static final String TAG = "AppLovinMAXMediator";

    private MaxInterstitialAd interstitialAd;

    private MaxRewardedAd rewardedAd;

    /**
     * Static, so the first instance to call initSdk sets the handle and every later instance
     * reuses it. init uses its own local handle instead.
     */
    private static AppLovinSdk sdk;

    /**
     * Guards against double reporting. Shown is signalled by both onAdDisplayed and
     * onRewardedVideoStarted, and completion by both onUserRewarded and onRewardedVideoCompleted,
     * so whichever of each pair arrives second is ignored.
     */
    private boolean rewardShown, rewardCompleted;

    /**
     * Holds either a view taken from Cache or one built in loadBannerAd. The banner listeners read
     * it at callback time through getBannerView.
     */
    private MaxAdView bannerView;

    public AppLovinMAXMediator(Partner partner, Context context) {
        super(partner, context);
        ChocolateLogger.i(TAG, "SDK Key : " + mPartner.getSdkKey() + " AdPlacement: " + mPartner.getAdPlacement());
    }

    @Override
    public boolean isBannerSupported() {
        // Only these three sizes map to a MAX ad format in loadBannerAd; any other size reports
        // false.
        return mAdSize.equals(AdSize.BANNER_320_50) || mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250) || mAdSize.equals(AdSize.LEADERBOARD_728_90);
    }


    @Override
    public boolean isAdaptiveBannerAd() {
        // Adaptive layout applies only when the size is 320x50 and the global adaptive flag is on,
        // which are the same two conditions loadBannerAd checks before using a full-width layout.
        return mAdSize.equals(AdSize.BANNER_320_50) && ElviZaAds.isShowAdaptiveBannerAdsWhenAvailable();

    }

    @Override
    public void showBannerAd() {
        // Despite the name, this only loads. The view reaches the caller through onBannerAdLoaded,
        // either straight from the cache path or from the SDK's onAdLoaded.
        advancePartner();
        loadBannerAd();
    }


    /**
     * Runs for the first attempt and again for each fallback partner, so everything it reads from
     * mPartner reflects the partner currently being tried.
     */
    private void loadBannerAd() {


        ChocolateLogger.i(TAG, "applovin load banner: AdSize: " + mAdSize.toString());

        // After the first call, initSdk returns the stored static handle without building a new
        // one.
        initSdk(mContext);

        applyPrivacySettings(mContext);


        // Built before the cache lookup so that a cached view is also rebound to this instance's
        // callbacks, not those of the instance that first loaded it.
        MaxAdViewAdListener adViewAdListener = new MaxAdViewAdListener() {

            @Override
            public void onAdLoaded(MaxAd ad) {
                if (getBannerListenerOnReady(AppLovinMAXMediator.this) != null) {
                    getBannerListenerOnReady(AppLovinMAXMediator.this).onBannerAdLoaded(AppLovinMAXMediator.this, getBannerView(AppLovinMAXMediator.this));
                }
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {
                ChocolateLogger.i(TAG, "onAdClicked(banner) revenue: " + maxAd.getRevenue());
                if (getBannerListenerOnAdClick(AppLovinMAXMediator.this) != null) {
                    getBannerListener(AppLovinMAXMediator.this).onBannerAdClicked(AppLovinMAXMediator.this, getBannerView(AppLovinMAXMediator.this));
                }
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {

                // Refresh is stopped again on every display, so the view keeps showing the ad it
                // loaded rather than fetching new ones on its own schedule.
                AppLovinMAXMediator.getBannerView(AppLovinMAXMediator.this).stopAutoRefresh();//stop refresh

                ChocolateLogger.i(TAG, "onAdDisplayed(banner) revenue: " + maxAd.getRevenue());
                // Registers the detach listener that destroys the view once it leaves the window.
                onBannerShown(AppLovinMAXMediator.this);

            }

            @Override
            public void onAdHidden(MaxAd maxAd) {
                ChocolateLogger.i(TAG, "onAdHidden(banner) revenue: " + maxAd.getRevenue());
            }

            @Override
            public void onAdExpanded(MaxAd maxAd) {
                ChocolateLogger.i(TAG, "onAdExpanded(banner)  revenue: " + maxAd.getRevenue());
            }

            @Override
            public void onAdCollapsed(MaxAd maxAd) {
                ChocolateLogger.i(TAG, "onAdCollapsed(banner)  revenue: " + maxAd.getRevenue());
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError maxError) {

                // clear has an empty body in this class, so this call changes no state.
                clear();

                ChocolateLogger.i(TAG, "onAdLoadFailed(banner) adUnitId: " + adUnitId + " AdPlacement: " + mPartner.getAdPlacement() + " error: " + maxError);

                // Fallback chain. If advancePartner left [B, C] and A fails, A is sent as a
                // no-fill, B becomes mPartner and the load reruns. If B fails, C is tried. If C
                // fails, the list is empty and the outer listener is told.
                if (getRelatedPartners().size() > 0) {
                    // startTime is set only in advancePartner, so each no-fill reports the
                    // milliseconds since the whole load began, not since this partner's attempt.
                    sendNoFillTracker(mContext, AppLovinMAXMediator.this, mPartner, (int) (System.currentTimeMillis()-startTime));
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(TAG, "banner failed; will make another attempt for " + mPartner.getAdPlacement() + " ad network id: "+ mPartner.getAdNetworkId());
                    // Calls loadBannerAd directly rather than showBannerAd, so advancePartner does
                    // not run and the failed partner is not put back into the list.
                    loadBannerFromMediator(AppLovinMAXMediator.this);
                } else if (getBannerListenerOnLoad(AppLovinMAXMediator.this) != null) {
                    // The last partner has failed. A no-fill arrives as a null error string from
                    // errorCodeToString, and any other code arrives as its number in text.
                    getBannerListenerOnClick(AppLovinMAXMediator.this).onBannerAdFailed(AppLovinMAXMediator.this, null, 0, errorCodeToString(maxError));
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                ChocolateLogger.i(TAG, "onAdDisplayFailed(banner) revenue: " + maxAd.getRevenue() + " error: " + maxError);
            }
        };


        try {
            // The key combines partner name, the size's string form and the placement, so the same
            // partner at a different size or placement misses.
            View cachedView = Cache.getView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);

            if (cachedView != null) {

                // A cached view is reused only if it belongs to the same context or the same
                // application context. This is the same test that matchesBannerContext applies to
                // bannerView.
                if (cachedView.getContext() != null && (cachedView.getContext().equals(mContext) ||
                        cachedView.getContext().getApplicationContext().equals(mContext.getApplicationContext()))) {

                    ChocolateLogger.i(TAG, "BannerCache. found banner view in cache: " + cachedView + " for key: " + mPartner.getPartnerName());
                    // With no listener attached, the cached view is left unused but the method
                    // still returns, so no new request is made either.
                    if (mBannerListener != null) {
                        bannerView = (MaxAdView) cachedView;
                        bannerView.setListener(adViewAdListener);

                        // Reported synchronously, before any SDK callback, because a cached view
                        // has already loaded.
                        mBannerListener.onBannerAdLoaded(this, bannerView);

                        ChocolateLogger.i(TAG, "banner onAdLoaded()");
                    }
                    return;

                } else {//removes the entry from cache

                    ChocolateLogger.i(TAG, "BannerCache. found banner view in cache, but different original context.  view context: " + cachedView.getContext() + " current: " + mContext + " for key: " + mPartner.getPartnerName());

                    // Evicting the mismatched entry means this call and later ones fall through to
                    // building a fresh view for the current context.
                    Cache.removeView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);

                }
            }


        } catch (Throwable t) {
            // Any failure during lookup, context comparison or the cast is only logged, and
            // execution continues to a fresh load.
            ChocolateLogger.e(TAG, "cached banner ad failed: " + t);
        }



        ChocolateLogger.i(TAG, "applovin load banner: " + mAdSize.toString() + " placement: "+ mPartner.getAdPlacement());

        // 320x50 uses the constructor without a format, 300x250 uses MREC and 728x90 uses LEADER.
        // Any other size falls back to the formatless constructor.
        if (mAdSize.equals(AdSize.BANNER_320_50)) {

            bannerView = new MaxAdView(mPartner.getAdPlacement(), getActivity());
        } else if (mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250)) {

            bannerView = new MaxAdView(mPartner.getAdPlacement(), MaxAdFormat.MREC, getActivity());

        } else if (mAdSize.equals(AdSize.LEADERBOARD_728_90)) {

            bannerView = new MaxAdView(mPartner.getAdPlacement(), MaxAdFormat.LEADER, getActivity());

        } else {

            bannerView = new MaxAdView(mPartner.getAdPlacement(), getActivity());
        }

        bannerView.setListener(adViewAdListener);
        bannerView.setBackgroundColor(Color.TRANSPARENT);
        // dpToPx scales by screen density. For example, 320 dp on a density-2 screen gives 640 px.
        int width = AppLovinSdkUtils.dpToPx(mContext, mAdSize.getWidth());
        // In adaptive mode the width becomes MATCH_PARENT and the background black, so the area
        // beside the ad is filled. The height stays the 50 dp conversion.
        if(ElviZaAds.isShowAdaptiveBannerAdsWhenAvailable() && mAdSize.equals(AdSize.BANNER_320_50)){

            width = FrameLayout.LayoutParams.MATCH_PARENT;
            bannerView.setBackgroundColor(Color.BLACK);

        }
        int height = AppLovinSdkUtils.dpToPx(mContext, mAdSize.getHeight());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        bannerView.setLayoutParams(layoutParams);

        // Refresh is stopped before the first request, so the view does not start cycling ads
        // before onAdDisplayed.
        bannerView.stopAutoRefresh();
        bannerView.loadAd();
    }

    /**
     * Returns at once when no view exists. The listener added here reads bannerView when the
     * detach happens, so it destroys whatever view the field holds at that time, not necessarily
     * the view passed to the callback.
     */
    private void addBannerAttachListener() {

        if (bannerView == null) {
            return;
        }

        ChocolateLogger.i(TAG, "banner addOnAttachStateChangeListener: " + bannerView);
        bannerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View view) {
                ChocolateLogger.i(TAG, "banner attached to window");
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                ChocolateLogger.i(TAG, "banner detached from window");

                if (getBannerView(AppLovinMAXMediator.this) != null) {

                    // Errors from destroy are logged and swallowed, so a detach never throws into
                    // the view system.
                    try {

                        getBannerView(AppLovinMAXMediator.this).destroy();

                        ChocolateLogger.i(TAG, "maxAdView destroyed: " + getBannerView(AppLovinMAXMediator.this));

                    } catch (Throwable t) {
                        ChocolateLogger.e(TAG, "maxAdView.destroy failed: " + t);
                    }
                }
            }
        });
    }

    @Override
    public void showInterstitialAd() {

        ChocolateLogger.i(TAG, "showInterstitialAd "+ mPartner.getAdPlacement());
        Object cachedAdObject = Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement);

        if (cachedAdObject != null) {

            interstitialAd = (MaxInterstitialAd) cachedAdObject;

            interstitialAd.showAd();

            // Removed after showing, so the same ad object is not handed out twice.
            // isAdReadyToShow then falls through to the superclass for this key.
            Cache.removeAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement);

        }
    }

    private boolean isInterstitialPartner() {
        // Substring checks on the type string. getPartnerType gives "" when the partner or its
        // type is null, so both checks are then false.
        return getPartnerType().contains("interstitial");
    }

    private boolean isRewardedPartner() {
        return getPartnerType().contains("rewardvideo");
    }

    private String getPartnerType() {

        if (mPartner != null && mPartner.getType() != null) {
            return mPartner.getType();
        }

        return "";
    }

    /**
     * The static handle is filled on the first call from getInstance with the given context, and
     * every later call returns it unchanged.
     */
    private AppLovinSdk initSdk(Context context) {

        if (sdk != null) {
            return sdk;
        }

        AppLovinSdkSettings settings = new AppLovinSdkSettings(context);
        settings.setVerboseLogging(isTestModeEnabled());
        sdk = AppLovinSdk.getInstance(context);
        return sdk;
    }

    /**
     * Copies the request's COPPA flag into the SDK's age-restricted setting. Without a request,
     * the setting is left as it was.
     */
    private void applyPrivacySettings(Context context) {

        AdRequest adRequest = mLvdoAdRequest;

        if (adRequest != null) {

            AppLovinPrivacySettings.setIsAgeRestrictedUser(adRequest.isCOPPAEnabled(), context);

        }

    }

    @Override
    public void showPushdownAd() {

    }

    @Override
    public void loadInterstitialAd() {
        advancePartner();
        loadInterstitialInstances();
    }


    /**
     * Also the retry target for interstitial failures, so it must start from mPartner as it stands
     * and not advance the partner itself.
     */
    public void loadInterstitialInstances() {

        MaxAdListener adRequestListener = new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                // Stores the field instead of the callback's MaxAd, because Cache is keyed to the
                // MaxInterstitialAd object that showInterstitialAd later casts and shows.
                Cache.putAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement, interstitialAd);
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialLoaded(AppLovinMAXMediator.this, interstitialAd);
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                ChocolateLogger.i(TAG, "onAdClicked(interstitial)");
                if (mInterstitialListener != null) {
                    // The click, shown and dismissed callbacks pass null as the ad object, unlike
                    // onInterstitialLoaded.
                    mInterstitialListener.onInterstitialClicked(AppLovinMAXMediator.this, null);
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                ChocolateLogger.i(TAG, "onAdDisplayed(interstitial)");
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialShown(AppLovinMAXMediator.this, null);
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                ChocolateLogger.i(TAG, "onAdHidden(interstitial)");
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialDismissed(AppLovinMAXMediator.this, null);
                }

            }


            @Override
            public void onAdLoadFailed(String adUnitId, MaxError maxError) {

                // Same fallback chain as the banner. The no-fill time again counts from startTime,
                // which advancePartner set.
                if (getRelatedPartners().size() > 0) {
                    ChocolateLogger.i(TAG, "onAdLoadFailed(interstitial) sent no-fill for " + adUnitId + " adplacement: " + mPartner.getAdPlacement() + " ad network id: "+mPartner.getAdNetworkId());

                    sendNoFillTracker(mContext, AppLovinMAXMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));

                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(TAG, "onAdLoadFailed(interstitial) make another attempt for " + mPartner.getAdPlacement() + " ad network id: "+mPartner.getAdNetworkId());
                    loadInterstitialInstances();
                } else if (mInterstitialListener != null) {

                    ChocolateLogger.i(TAG, "onAdLoadFailed(interstitial) " + adUnitId + " adplacement: "+ mPartner.getAdPlacement());
                    // Gets null for code 204 and the numeric code as text for anything else.
                    mInterstitialListener.onInterstitialFailed(AppLovinMAXMediator.this, null, 0, errorCodeToString(maxError));
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                ChocolateLogger.i(TAG, "onAdDisplayFailed(interstitial). error: " + error);
            }
        };


        // Cleared first so that an object from an earlier partner or attempt is not mistaken for a
        // cached hit.
        interstitialAd = null;
        Object cachedAdObject = Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement);

        if (cachedAdObject != null) {

            interstitialAd = (MaxInterstitialAd) cachedAdObject;
        }

        // A cached object that is not ready does not count as a hit. A new ad is then requested
        // for the current partner.
        if (interstitialAd != null && interstitialAd.isReady()) {

            ChocolateLogger.i(TAG, "loadInterstitialInstances found cached interstitial ad");
            // Rebinds the cached ad's callbacks to this instance, so later show and dismiss events
            // reach this mediator's listener.
            interstitialAd.setListener(adRequestListener);

            if (mInterstitialListener != null) {

                mInterstitialListener.onInterstitialLoaded(this, interstitialAd);
            }
            return;
        }

        ChocolateLogger.i(TAG, "loadInterstitialInstances AdPlacement: " + mPartner.getAdPlacement());
        interstitialAd = new MaxInterstitialAd(mPartner.getAdPlacement(), getActivity());
        interstitialAd.setListener(adRequestListener);
        interstitialAd.loadAd();
    }


    @Override
    public void showRewardedAd() {
        ChocolateLogger.i(TAG, "showRewardedAd "+ mPartner.getAdPlacement());
        Object cachedAdObject = Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement);

        if (cachedAdObject != null) {

            rewardedAd = (MaxRewardedAd) cachedAdObject;

            rewardedAd.showAd();

            Cache.removeAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement);
        }

    }

    @Override
    public void loadRewardedAd() {
        advancePartner();
        loadRewardedInstances();
    }

    /**
     * Also the retry target for rewarded failures, with the same fallback chain and cache reuse as
     * the interstitial path.
     */
    public void loadRewardedInstances() {

        MaxRewardedAdListener adRequestListener = new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                Cache.putAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement, rewardedAd);
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoLoaded(AppLovinMAXMediator.this, rewardedAd);
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                // Clicks are only logged. The rewarded listener receives no click event.
                ChocolateLogger.i(TAG, "onAdClicked(rewarded)");
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                ChocolateLogger.i(TAG, "onAdDisplayed(rewarded) (fs shown)");
                if (mMediationRewardVideoListener != null && !isRewardShown(AppLovinMAXMediator.this)) {
                    setRewardShown(AppLovinMAXMediator.this, true);
                    mMediationRewardVideoListener.onRewardedVideoShown(AppLovinMAXMediator.this, getRewardedAd(AppLovinMAXMediator.this));
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                ChocolateLogger.i(TAG, "onAdHidden(rewarded) (fs dismissed)");
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoDismissed(AppLovinMAXMediator.this, getRewardedAd(AppLovinMAXMediator.this));
                }

            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError maxError) {

                if (getRelatedPartners().size() > 0) {
                    ChocolateLogger.i(TAG, "onAdLoadFailed(rewarded) sent no-fill for " + adUnitId + " adplacement: " + mPartner.getAdPlacement() + " ad network id: "+mPartner.getAdNetworkId());

                    sendNoFillTracker(mContext, AppLovinMAXMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));

                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(TAG, "onAdLoadFailed(rewarded) make another attempt for " + mPartner.getAdPlacement() + " ad network id: "+mPartner.getAdNetworkId());
                    loadRewardedInstances();
                } else if (mMediationRewardVideoListener != null) {
                    ChocolateLogger.i(TAG, "onAdLoadFailed(rewarded) " + adUnitId + " adplacement: " + mPartner.getAdPlacement());
                    mMediationRewardVideoListener.onRewardedVideoFailed(AppLovinMAXMediator.this, null, 0, errorCodeToString(maxError));
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                ChocolateLogger.i(TAG, "onAdDisplayFailed(rewarded) (fs shown error) error: " + error);

                if (mMediationRewardVideoListener != null) {
                    // The SDK's numeric error code is passed on as is, not through
                    // errorCodeToString, so 204 stays 204 here.
                    mMediationRewardVideoListener.onRewardedVideoShownError(AppLovinMAXMediator.this, getRewardedAd(AppLovinMAXMediator.this), error.getCode());
                }
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {

                ChocolateLogger.i(TAG, "onUserRewarded(rewarded) (fs completed)");
                if (mMediationRewardVideoListener != null && !isRewardCompleted(AppLovinMAXMediator.this)) {
                    setRewardCompleted(AppLovinMAXMediator.this, true);
                    mMediationRewardVideoListener.onRewardedVideoCompleted(AppLovinMAXMediator.this, getRewardedAd(AppLovinMAXMediator.this));
                }
            }


            @Override
            public void onRewardedVideoStarted(MaxAd ad) {
                ChocolateLogger.i(TAG, "onRewardedVideoStarted(rewarded) (fs shown)");
                if (mMediationRewardVideoListener != null && !isRewardShown(AppLovinMAXMediator.this)) {
                    setRewardShown(AppLovinMAXMediator.this, true);
                    mMediationRewardVideoListener.onRewardedVideoShown(AppLovinMAXMediator.this, getRewardedAd(AppLovinMAXMediator.this));
                }
            }

            @Override
            public void onRewardedVideoCompleted(MaxAd ad) {
                ChocolateLogger.i(TAG, "onRewardedVideoCompleted(rewarded) (fs completed)");
                if (mMediationRewardVideoListener != null && !isRewardCompleted(AppLovinMAXMediator.this)) {
                    setRewardCompleted(AppLovinMAXMediator.this, true);
                    mMediationRewardVideoListener.onRewardedVideoCompleted(AppLovinMAXMediator.this, getRewardedAd(AppLovinMAXMediator.this));
                }
            }


        };

        // Cleared before the cache lookup for the same reason as in loadInterstitialInstances.
        rewardedAd = null;
        Object cachedAdObject = Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement);

        if (cachedAdObject != null) {

            rewardedAd = (MaxRewardedAd) cachedAdObject;
        }

        if (rewardedAd!= null && rewardedAd.isReady()) {

            ChocolateLogger.i(TAG, "loadRewardedInstances found cached rewarded ad");
            rewardedAd.setListener(adRequestListener);

            if (mMediationRewardVideoListener != null) {

                mMediationRewardVideoListener.onRewardedVideoLoaded(this, rewardedAd);
            }
            return;
        }

        ChocolateLogger.i(TAG, "loadRewardedInstances AdPlacement: " + mPartner.getAdPlacement());
        // Obtained through getInstance rather than a constructor, with the current partner's
        // placement as the ad unit.
        rewardedAd = MaxRewardedAd.getInstance(mPartner.getAdPlacement(), getActivity());
        rewardedAd.setListener(adRequestListener);
        rewardedAd.loadAd();
    }

    /**
     * Static accessors and setters for the anonymous listeners. The setters return the value just
     * stored.
     */
    public static boolean setRewardCompleted(AppLovinMAXMediator applovinMAXMediator, boolean value) {
        applovinMAXMediator.rewardCompleted = value;
        return applovinMAXMediator.rewardCompleted;
    }

    /**
     * Every getBannerListener variant returns the same mBannerListener field; they differ only in
     * name.
     */
    public static MediationBannerListener getBannerListenerOnAdClick(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.mBannerListener;
    }

    /**
     * Called on each onAdDisplayed, and every call adds another attach listener to the current
     * view.
     */
    public static void onBannerShown(AppLovinMAXMediator applovinMAXMediator) {
        applovinMAXMediator.addBannerAttachListener();
    }

    public static MediationBannerListener getBannerListenerOnDetach(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.mBannerListener;
    }

    public static MediationBannerListener getBannerListenerOnShown(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.mBannerListener;
    }

    public static MaxInterstitialAd getInterstitialAd(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.interstitialAd;
    }

    public static boolean isRewardShown(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.rewardShown;
    }

    public static boolean isRewardCompleted(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.rewardCompleted;
    }

    public static MaxAdView getBannerView(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.bannerView;
    }

    public static String getPlacement(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.mPlacement;
    }

    public static boolean setRewardShown(AppLovinMAXMediator applovinMAXMediator, boolean value) {
        applovinMAXMediator.rewardShown = value;
        return applovinMAXMediator.rewardShown;
    }

    public static MediationBannerListener getBannerListenerOnLoad(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.mBannerListener;
    }

    public static MediationBannerListener getBannerListenerOnClick(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.mBannerListener;
    }

    public static String getPlacementName(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.mPlacement;
    }

    /**
     * Delegates to matchesBannerContext, which requires the context, the view and the view's
     * context all to be non-null.
     */
    public static boolean isBannerContextMatch(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.matchesBannerContext();
    }

    public static MediationBannerListener getBannerListener(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.mBannerListener;
    }

    // true when the banner view was created with the current context or the same application context
    private boolean matchesBannerContext() {

        // If any of the three is null, the result is false.
        if (mContext != null && bannerView != null && bannerView.getContext() != null) {

            if (bannerView.getContext().equals(mContext)) {
                return true;
            } else if (bannerView.getContext().getApplicationContext().equals(mContext.getApplicationContext())) {
                return true;
            }
        }
        return false;
    }

    public static MediationBannerListener getBannerListenerOnReady(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.mBannerListener;
    }

    /**
     * Runs the banner load for the current mPartner without advancing the partner list.
     */
    public static void loadBannerFromMediator(AppLovinMAXMediator applovinMAXMediator) {
        applovinMAXMediator.loadBannerAd();
    }

    public static AdSize getAdSize(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.mAdSize;
    }

    /**
     * clear, pause and resume have empty bodies, so the ad objects here are not released or paused
     * through these calls.
     */
    @Override
    public void clear() {
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    /**
     * Resets startTime, puts the current partner back into the related list, sorts with
     * Mediator.partnerComparator and takes the first. For example, with A current and [B, C]
     * related, the list becomes [B, C, A] and is sorted; whichever sorts first becomes mPartner,
     * and the other two stay as fallbacks.
     */
    private void advancePartner() {
        startTime = System.currentTimeMillis();
        getRelatedPartners().add(mPartner);
        Collections.sort(getRelatedPartners(), Mediator.partnerComparator);
        mPartner = getRelatedPartners().removeFirst();
    }

    @Override
    public boolean isGDPRReady() {
        return true;
    }

    @Override
    public boolean isConcurrentRequestAllowed(String type) {
        // Banner requests may overlap and other types defer to the superclass. type must be
        // non-null, since equals is called on it.
        if (type.equals("banner")) {
            return true;
        }

        return super.isConcurrentRequestAllowed(type);
    }

    public static String getPlacementId(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.mPlacement;
    }

    public static MediationBannerListener getBannerListenerOnFail(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.mBannerListener;
    }

    public static MaxRewardedAd getRewardedAd(AppLovinMAXMediator applovinMAXMediator) {
        return applovinMAXMediator.rewardedAd;
    }

    // code 204 (no fill) is reported as null, any other code as its text
    public static String errorCodeToString(MaxError maxError) {
        // maxError must be non-null, since getCode is called on it directly. For example, a code
        // of 204 gives null and a code of 500 gives "500".
        return (maxError.getCode() != 204 ? maxError.getCode()+"" : null);
    }

    @Override
    public int minSDKIntVersion() {
        // Compared against Build.VERSION.SDK_INT in init; devices below it skip all SDK setup.
        return 21;
    }

    @Override
    public void init(Context context, List<Partner> partners) {


        // Returns before any SDK call. For example, a device at level 19 is below 21, so nothing
        // is initialized and only an error is logged.
        if (Build.VERSION.SDK_INT < minSDKIntVersion()) {
            ChocolateLogger.e(TAG, "Skipping init on partner: " + mPartner.getPartnerName() + " min sdk not met: " + minSDKIntVersion() + " device: " + Build.VERSION.SDK_INT);
            return;
        }

        // A local handle, separate from the static field. The mediation provider is set before
        // initializeSdk runs.
        AppLovinSdk sdk = AppLovinSdk.getInstance(context);
        sdk.setMediationProvider("max");

        for (Partner p : partners) {
            ChocolateLogger.i(TAG, "partner: SdkKey: " + p.getSdkKey() + " AdPlacement: " + p.getAdPlacement());
        }

        AppLovinSdk.initializeSdk(context);

        ChocolateLogger.i(TAG, "init. SdkKey: " + mPartner.getSdkKey() + " AdPlacement: " + mPartner.getAdPlacement());

        try {

            // Any family-policy mode other than none marks the user as age-restricted. A failure
            // here is logged so that init still completes.
            if (ElviZaAds.getGoogleFamilyPolicyMode() != ElviZaAds.GoogleFamilyPolicyMode.none) {
                AppLovinPrivacySettings.setIsAgeRestrictedUser(true, context);
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "init.  google family policy failed: " + t);
        }

    }


    @Override
    public boolean isAdReadyToShow() {
        Object cachedAdObject = Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement);

        // The interstitial check comes first, so a type string containing both words is treated as
        // interstitial.
        if (cachedAdObject != null && isInterstitialPartner()) {

            MaxInterstitialAd interstitialAd = (MaxInterstitialAd) cachedAdObject;

            return interstitialAd.isReady();
        }
        if (cachedAdObject != null && isRewardedPartner()) {

            MaxRewardedAd rewardedVideoAd = (MaxRewardedAd) cachedAdObject;

            return rewardedVideoAd.isReady();
        }

        return super.isAdReadyToShow();
    }

}
