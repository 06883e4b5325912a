/*
 * Adapts the Pangle ad SDK to the Mediator contract for banner, native, interstitial and
 * rewarded-video ads. Every load or banner-show call goes through initSdkAndLoad, which sets the
 * COPPA flag, initializes the SDK if it is not already up, and then picks a loader from the
 * partner's type string. Each loader first looks in the shared Cache, keyed by partner name, a
 * size- or type-derived key and the placement, and reports a hit at once. On a miss it requests
 * from the SDK, caches the first ad returned and reports it to the matching listener.
 * renderNativeAdView later takes the cached banner or native object out of the cache to build a
 * view.
 */
package com.elviza.android.ads.pangle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.VisibleForTesting;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.MediationBannerListener;
import com.elviza.android.ads.MediationNativeAdListener;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;

import java.util.List;

/**
 * Mediator for one Pangle partner. Behaviour is chosen by mPartner.getType(), whose values are
 * "banner", "native", "interstitial" and "rewardvideo".
 */
public class PangleMediator extends Mediator {
    public static final String TAG = "PangleMediator";
    public static final String PLACEMENT_KEY = "placement";
    public static final String PARTNER_NAME_KEY = "partner_name";
    public static final String PANGLE_EVENT_CLASS_NAME = "com.elviza.android.ads.pangle.PangleEvent";
    public static final String EVENT_IMPRESSION = "impression";
    public static final String EVENT_DESTROYED = "destroyed";
    public static final String EVENT_COMPLETED = "completed";
    public static final String EVENT_VIDEO_ERROR = "videoError";
    public static final String EVENT_CLICKED = "clicked";
    public static final String EVENT_ERROR = "error";
    public static final String EVENT_NO_CACHE_ERROR = "no_cache_error";
    public static final String PANGLE_EVENT_NAME_KEY = "pangle_event_name";

    public PangleMediator(Partner partner, Context context) {
        super(partner, context);
    }

    @Override
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void init(Context context, List<Partner> partners) {
        // A null or empty partner list skips SDK setup entirely. Only the first partner's app id
        // is used, even when several partners are passed.
        if (partners  == null || partners.isEmpty()) {
            return;
        }
        String appId = partners.get(0).getAppId();
        // false means init only, with no ad load afterwards; an init failure on this path is
        // tracked as an event instead of going to an ad listener.
        initializePangle(context, appId, false);
    }

    @Override
    public boolean isBannerSupported() {
        // Only 300x250 and 320x50 are accepted; for example a 728x90 size returns false.
        if (mAdSize.getWidth() == 300 && mAdSize.getHeight() == 250) {
            return true;
        } else return mAdSize.getWidth() == 320 && mAdSize.getHeight() == 50;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public int minSDKIntVersion() {
        return 19;
    }

    @Override
    public boolean isConcurrentRequestAllowed(String type) {
        // Returns true for every ad type, whatever string is passed.
        return true;
    }

    @Override
    public boolean isGDPRReady() {
        return true;
    }

    @Override
    public void clear() {
        // NO-OP
    }

    @Override
    public void showPushdownAd() {
        // NO-OP
    }

    @Override
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void loadInterstitialAd() {
        // All three load methods share initSdkAndLoad, so the loader that runs depends on the
        // partner type, not on which of these methods was called.
        initSdkAndLoad();
    }

    @Override
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void loadRewardedAd() {
        initSdkAndLoad();
    }

    @Override
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void loadNativeAd() {
        initSdkAndLoad();
    }

    @Override
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public View renderNativeAdView() {
        // Banner path: the ad object was stored by loadBannerAd under partner name, ad size string
        // and placement, and is looked up here with the same key.
        if (mPartner.getType().equals("banner")) {
            FrameLayout adViewLayout = new FrameLayout(mContext);
            TTNativeExpressAd mTTAd = (TTNativeExpressAd) Cache.getAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            mTTAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    ChocolateLogger.i(TAG, "onAdClicked");
                    // Clicks on the express view are forwarded to the banner listener with the
                    // clicked view.
                    getBannerListenerForClick(PangleMediator.this).onBannerAdClicked(PangleMediator.this, view);
                }

                @Override
                public void onAdShow(View view, int type) {
                    ChocolateLogger.i(TAG, "onAdShow");
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                    ChocolateLogger.e(TAG, "onRenderFail. msg: " + msg + " code: " + code);
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    ChocolateLogger.i(TAG, "onRenderSuccess. width=" + width + " height: " + height);
                    // The container is returned empty before rendering finishes. It is filled here
                    // asynchronously, and any earlier child is removed so only the rendered view
                    // remains.
                    adViewLayout.removeAllViews();
                    adViewLayout.addView(view);
                }
            });
            mTTAd.render();
            // The entry is removed once rendering has started, so the next loadBannerAd misses the
            // cache and requests a fresh ad instead of reusing this one.
            Cache.removeAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);

            return adViewLayout;
        }
        else if (mPartner.getType().equals("native")) {
            // The native cache key joins the type with the int template; for example type "native"
            // and template 2 give "native2", matching the key used when the ad was stored.
            TTFeedAd mTTAd = (TTFeedAd) Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType() + template, mPlacement);
            Cache.removeAdObject(mPartner.getPartnerName(), mPartner.getType() + template, mPlacement);

            // Building and wiring the native view is left to the helper, which receives this
            // mediator, the native listener and the template.
            return PangleNativeAdHelper.createNativeAdView(mContext, this, nativeAdListener, mTTAd, template);
        }
        // Any type other than banner or native has no view here, so null is returned.
        ChocolateLogger.e(TAG, "renderNativeAdView. unknown ad type: " + mPartner.getType());
        return null;
    }

    @Override
    public void showBannerAd() {
        // Despite its name this starts a banner load; the result is delivered through the banner
        // listener's onBannerAdLoaded.
        initSdkAndLoad();
    }

    @Override
    public void destroyNative() {
        // NO-OP for Pangle
    }

    @Override
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void showInterstitialAd() {
        // A new helper is created for each show request.
        PangleInterstitialHelper helper = new PangleInterstitialHelper(this);
        helper.start();
    }

    @Override
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void showRewardedAd() {
        PangleRewardedHelper helper = new PangleRewardedHelper(this);
        helper.launchRewardedActivity();
    }

    /**
     * Static pass-through to trackNonAuctionEvent, used by the init-failure callback to record a
     * step name and description for the partner.
     */
    public static void reportFailureEvent(PangleMediator pangleMediator, Context context, String partnerId, String step, String description) {
        pangleMediator.trackNonAuctionEvent(context, partnerId, step, description);
    }

    private void loadInterstitialVideo() {
        // Interstitial ads are cached under partner name, type and placement, with no size or
        // template in the key.
        TTFullScreenVideoAd mFullScreenVideoAd = (TTFullScreenVideoAd) Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement);
        if (mFullScreenVideoAd != null) {
            ChocolateLogger.i(TAG, "interstitial. found interstitial ad in cache.");
            if (mInterstitialListener != null) {
                // A cache hit is reported as loaded without any SDK request. The entry is not
                // removed here, so later loads keep getting the same object.
                mInterstitialListener.onInterstitialLoaded(PangleMediator.this, mFullScreenVideoAd);
            }
            return;
        }
        // A new TTAdNative is created for each request; the ad slot carries only the partner's ad
        // placement as its code id.
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(mContext);
        //step4:创建广告请求参数AdSlot,具体参数含义参考文档
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mPartner.getAdPlacement())
                .build();
        //step5:请求广告
        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                ChocolateLogger.e(TAG, "interstitial onError. code: " + code + " msg: " + message);
                if (mInterstitialListener != null) {
                    // The numeric argument is always 0 and the SDK error code goes into the
                    // description as a string, for example code 20001 becomes "20001".
                    mInterstitialListener.onInterstitialFailed(PangleMediator.this, null, 0, "" + code);
                }
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                ChocolateLogger.i(TAG, "interstitial onFullScreenVideoAdLoad. ");
                // Stored under the same key the lookup above uses, so the next
                // loadInterstitialVideo for this placement is served from the cache.
                Cache.putAdObject(mPartner.getPartnerName(), mPartner.getType(), getPlacementForInterstitialCache(PangleMediator.this), ad);
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialLoaded(PangleMediator.this, ad);
                }
            }

            @Override
            public void onFullScreenVideoCached() {
                // Only logged; loaded was already reported in onFullScreenVideoAdLoad, before the
                // video finished caching.
                ChocolateLogger.i(TAG, "interstitial onFullScreenVideoCached. ");
            }
        });
    }

    private void loadNativeAdFromCache() {
        TTFeedAd mTTAd = (TTFeedAd) Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType() + template, mPlacement);
        if (mTTAd != null) {
            ChocolateLogger.i(TAG, "native ad found in cache. template: " + template);
            // A cached native ad is reported directly; as with interstitials, it stays in the
            // cache until renderNativeAdView removes it.
            nativeAdListener.onNativeAdLoaded(PangleMediator.this, mTTAd);
            return;
        }
        /**Load From Pangle**/
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(mContext);

        // step4:创建广告请求参数AdSlot,具体参数含义参考文档
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mPartner.getAdPlacement())
                .build();

        // step5:请求广告
        mTTAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                ChocolateLogger.e(TAG, "native ad onError. code: " + code + " msg: " + message);
                getNativeAdListenerForError(PangleMediator.this).onNativeAdFailed(PangleMediator.this, 0, "" + code);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                // Only the first feed ad is used; any others in the list are dropped.
                TTFeedAd mTTAd = ads.get(0);

                ChocolateLogger.i(TAG, "native ad onFeedAdLoad ");
                // The key is built from the template read when the callback runs, so it matches
                // what renderNativeAdView looks up only if the template has not changed in
                // between.
                Cache.putAdObject(mPartner.getPartnerName(), mPartner.getType() + getTemplate(PangleMediator.this), getPlacementForNativeCache(PangleMediator.this), mTTAd);
                getNativeAdListenerForLoad(PangleMediator.this).onNativeAdLoaded(PangleMediator.this, mTTAd);
            }
        });
    }

    private void loadRewardedVideo() {
        // Rewarded ads use the same key shape as interstitials: partner name, type and placement.
        TTRewardVideoAd mTTAd = (TTRewardVideoAd) Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement);
        if (mTTAd != null) {
            ChocolateLogger.i(TAG, "rewarded. found rewarded ad in cache.");
            if (mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoLoaded(PangleMediator.this, mTTAd);
            }
            return;
        }
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(mContext);

        // step4:创建广告请求参数AdSlot,具体参数含义参考文档
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mPartner.getAdPlacement())
                .build();

        // step5:请求广告
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                ChocolateLogger.e(TAG, "rewarded onError. code: " + code + " msg: " + message);
                if (mMediationRewardVideoListener != null) {
                    // Same failure convention as interstitials: 0 as the numeric argument and the
                    // SDK code as a string.
                    mMediationRewardVideoListener.onRewardedVideoFailed(PangleMediator.this, null, 0, "" + code);
                }
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                ChocolateLogger.i(TAG, "onRewardVideoAdLoad");
                // Cached before the listener is told, so a show triggered from
                // onRewardedVideoLoaded can already find the ad.
                Cache.putAdObject(mPartner.getPartnerName(), mPartner.getType(), getPlacementForRewardCache(PangleMediator.this), ad);
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoLoaded(PangleMediator.this, ad);
                }
            }

            @Override
            public void onRewardVideoCached() {
                ChocolateLogger.i(TAG, "onRewardVideoCached");
            }
        });
    }

    /**
     * Banner requests pass the mediator's ad size as the accepted express view size, for example
     * 320 by 50.
     */
    private void loadBannerAd() {
        try {
            // Anything thrown during the cache lookup, including a failed cast, is logged and the
            // method falls through to a network load.
            TTNativeExpressAd mTTAd = (TTNativeExpressAd) Cache.getAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            if (mTTAd != null) {
                ChocolateLogger.i(TAG, "BannerCache. found banner view in cache: " + mTTAd + " for key: " + mPartner.getPartnerName() + " " + mAdSize.toString());
                mBannerListener.onBannerAdLoaded(this, mTTAd);
                return;
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "cached banner ad failed: " + t);
        }
        /**Load From Pangle**/
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(mContext);
        //step4:创建广告请求参数AdSlot,具体参数含义参考文档
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mPartner.getAdPlacement())
                .setExpressViewAcceptedSize(mAdSize.getWidth(), mAdSize.getHeight())
                .build();

        //step5:请求广告，调用加载广告请求接口
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                ChocolateLogger.e(TAG, "onError. banner failed. code: " + code + " message: " + message);
                // Reported through the banner listener with 0 and the SDK code as a string.
                getBannerListener(PangleMediator.this).onBannerAdFailed(PangleMediator.this, null, 0, "" + code);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty result counts as a failure, reported with the description
                // "empty" instead of an SDK code.
                if (ads == null || ads.isEmpty()) {
                    ChocolateLogger.i(TAG, "onNativeExpressAdLoad. no banner ads.");
                    getBannerListenerForEmpty(PangleMediator.this).onBannerAdFailed(PangleMediator.this, null, 0, "empty");
                    return;
                }
                ChocolateLogger.i(TAG, "onNativeExpressAdLoad. cached banner ad.");
                TTNativeExpressAd mTTAd = ads.get(0);

                // The key uses the ad size string, so each banner size gets its own cache entry
                // per partner and placement.
                Cache.putAdObject(mPartner.getPartnerName(), getAdSize(PangleMediator.this).toString(), getPlacementForBannerCache(PangleMediator.this), mTTAd);
                getBannerListenerForLoad(PangleMediator.this).onBannerAdLoaded(PangleMediator.this, mTTAd);
            }
        });
    }

    private void initSdkAndLoad() {
        // The COPPA flag is set on the SDK before init, 1 when the request has COPPA enabled and 0
        // otherwise. Init then starts the load for the partner's type.
        TTAdSdk.setCoppa(mLvdoAdRequest.isCOPPAEnabled() ? 1 : 0); // 1 = users are children (e.g. kids apps) | 0 = they are not
        // true asks for the type-specific load once the SDK is ready, whether it was already
        // initialized or is initialized now.
        initializePangle(mContext, mPartner.getAppId(), true);
    }

    /**
     * Returns the placement of this mediator.
     */
    public String getPlacement() {
        return mPlacement;
    }

    /**
     * Builds the SDK config from the app id, with multi-process support turned off and COPPA 1
     * when the request has COPPA enabled, else 0.
     */
    private TTAdConfig buildAdConfig(final String appId) {
        // This config is only applied when init actually runs; if the SDK is already initialized,
        // COPPA reaches it only through the setCoppa call in initSdkAndLoad.
        return new TTAdConfig.Builder()
                .appId(appId)
                .supportMultiProcess(false)
                .coppa(mLvdoAdRequest != null && mLvdoAdRequest.isCOPPAEnabled() ? 1 : 0)
                .build();
    }

    private void loadAdByPartnerType() {
        // A type outside the four handled cases loads nothing and notifies no listener.
        switch (mPartner.getType()) {
            case "banner":
                loadBannerAd();
                break;
            case "native":
                loadNativeAdFromCache();
                break;
            case "interstitial":
                loadInterstitialVideo();
                break;
            case "rewardvideo":
                loadRewardedVideo();
                break;
            default:
                break;
        }
    }

    private void initializePangle(final Context context, final String appId, final boolean loadAfterInit) {
        // When the SDK is already up, the app id passed here is only logged, and the load runs on
        // the calling thread without waiting for a callback.
        if (TTAdSdk.isInitSuccess()) {
            ChocolateLogger.i(TAG, "already initialized. appId: " + appId);
            if (loadAfterInit) {
                loadAdByPartnerType();
            }
        }
        else {
            ChocolateLogger.i(TAG, "initializePangle. appId: " + appId);
            // The SDK reports the outcome asynchronously through success or fail.
            TTAdSdk.init(context, buildAdConfig(appId), new TTAdSdk.InitCallback() {
                @Override
                public void success() {
                    ChocolateLogger.i(TAG, "init success");
                    if (loadAfterInit) {
                        // Loads through the static helper, which calls loadAdByPartnerType on this
                        // mediator.
                        loadAdAfterInit(PangleMediator.this);
                    }
                }

                @Override
                public void fail(int code, String msg) {
                    ChocolateLogger.w(TAG, "init fail. pangle code: " + code + " msg: " + msg);
                    // The init-only path from init() has no waiting listener, so the failure is
                    // tracked with step "fti" and the code; the try keeps a tracking error from
                    // escaping the callback.
                    if (!loadAfterInit) {
                        try {
                            reportFailureEvent(PangleMediator.this, mContext, mPartner.getPartnerId(), "fti", "" + code);
                        } catch (Throwable t) {
                            ChocolateLogger.e(TAG, "trackNonAuctionEvent failed", t);
                        }
                    }
                    else {
                        // On the load path the listener for the partner type is told that init
                        // failed, with 0 and the code as a string; other type strings get no
                        // callback.
                        switch (mPartner.getType()) {
                            case "banner":
                                getBannerListenerForInitFailure(PangleMediator.this).onBannerAdFailed(PangleMediator.this, null, 0, "" + code);
                                break;

                            case "native":
                                getNativeAdListenerForInitFailure(PangleMediator.this).onNativeAdFailed(PangleMediator.this, 0, "" + code);
                                break;

                            case "interstitial":
                                mInterstitialListener.onInterstitialFailed(PangleMediator.this, null, 0, "" + code);
                                break;

                            case "rewardvideo":
                                mMediationRewardVideoListener.onRewardedVideoFailed(PangleMediator.this, null, 0, "" + code);
                                break;

                        }
                    }
                }
            });
        }
    }

    /**
     * Thin public wrappers around the Mediator's registerReceiver and unregisterReceiver, for
     * callers outside this class.
     */
    public void registerAdReceiver(BroadcastReceiver adReceiver, IntentFilter adFilter) {
        registerReceiver(adReceiver, adFilter);
    }

    public void unregisterAdReceiver(BroadcastReceiver defaultReceiver) {
        unregisterReceiver(defaultReceiver);
    }

    /**
     * The static accessors below each return one field of the given mediator. The anonymous SDK
     * callbacks read listeners, placement, template and size through them, and accessors with
     * different names can return the same field.
     */
    public static MediationBannerListener getBannerListener(PangleMediator mediator) {
        return mediator.mBannerListener;
    }

    public static MediationNativeAdListener getNativeAdListenerForInitFailure(PangleMediator mediator) {
        return mediator.nativeAdListener;
    }

    public static MediationNativeAdListener getNativeAdListenerForError(PangleMediator mediator) {
        return mediator.nativeAdListener;
    }

    /**
     * Returns the placement that native ads are cached under, the same value renderNativeAdView
     * and loadNativeAdFromCache use for lookup.
     */
    public static String getPlacementForNativeCache(PangleMediator mediator) {
        return mediator.mPlacement;
    }

    public static int getTemplate(PangleMediator mediator) {
        return mediator.template;
    }

    public static MediationNativeAdListener getNativeAdListenerForLoad(PangleMediator mediator) {
        return mediator.nativeAdListener;
    }

    public static MediationBannerListener getBannerListenerForClick(PangleMediator mediator) {
        return mediator.mBannerListener;
    }

    public static MediationBannerListener getBannerListenerForEmpty(PangleMediator mediator) {
        return mediator.mBannerListener;
    }

    public static AdSize getAdSize(PangleMediator mediator) {
        return mediator.mAdSize;
    }

    public static String getPlacementForBannerCache(PangleMediator mediator) {
        return mediator.mPlacement;
    }

    public static MediationBannerListener getBannerListenerForLoad(PangleMediator mediator) {
        return mediator.mBannerListener;
    }

    public static MediationBannerListener getBannerListenerForInitFailure(PangleMediator mediator) {
        return mediator.mBannerListener;
    }

    public static String getPlacementForRewardCache(PangleMediator mediator) {
        return mediator.mPlacement;
    }

    public static String getPlacementForInterstitialCache(PangleMediator mediator) {
        return mediator.mPlacement;
    }

    /**
     * Runs the type-specific load for the given mediator, as used by the init success callback.
     */
    public static void loadAdAfterInit(PangleMediator mediator) {
        mediator.loadAdByPartnerType();
    }


}
