/*
 * Connects the AppLovin SDK to the Mediator contract so the mediation layer can load and show
 * banner, interstitial and rewarded ads for one partner at a time. A single process-wide SDK
 * instance is created lazily by getSdk and shared by every mediator. Loaded fullscreen ads are
 * stored through cacheInterstitialAd or cacheRewardedAd in a static map keyed by partner type,
 * placement and, when enabled, orientation. The load methods rotate the partner list, check for an
 * orientation change (which empties that map), and then either report a cached ad as loaded or
 * start a new SDK request with a fresh listener. The show methods read the same key, display the
 * entry and remove it. Banners bypass the map: they reuse a view from the shared Cache or create
 * an AppLovinAdView, falling through the remaining partners on each load failure.
 */
package com.elviza.android.ads.applovin;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.VisibleForTesting;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.Chocolate;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class AppLovinMediator extends Mediator {
    /**
     * Shared by the constructor and init, so initializeSdk runs only from whichever of them first
     * sees the flag false.
     */
    private static          boolean sdkInitialized  = false;
    /**
     * Built on the first getSdk call from that mediator's SDK key and test-mode setting; later
     * calls return this same instance whatever key their own partner carries.
     */
    private static          AppLovinSdk sdk;

    /**
     * The banner view this mediator last created or took from Cache; pause, resume and the banner
     * click and hidden callbacks act on it.
     */
    private                 AppLovinAdView adView;
    private                 AppLovinAdService adService;

    /**
     * Static, so every mediator instance reads and writes the same entries. Keys come from
     * buildCacheKey, for example "interstitial/zone7" or "interstitial/zone7/2" with orientation
     * keying on. checkOrientationChange clears the whole map.
     */
    private static final    Map<String, Entry> cachedEntries = new Hashtable<>();

    /**
     * Stays 0 until checkOrientationChange runs on this instance. The cache, show and readiness
     * lookups use it as the orientation part of the key, so they find an entry only when it
     * matches the value used when the ad was cached.
     */
    private                 int currentOrientation;
    // -1 until the first orientation is known
    private static          int lastOrientation = -1;

    private static final String TAG = "AppLovinMediator";

    // Create Instance with Partner Details
    public AppLovinMediator(Partner partner, Context context) {
        super(partner, context);
        // The same guard appears in init; whichever of them runs first calls initializeSdk.
        if (!sdkInitialized) {
            sdkInitialized = true;
            AppLovinSdk.initializeSdk(context);
        }

        ChocolateLogger.i(TAG,   "ID : " + mPartner.getSdkKey() +
                                  " PL : " + mPartner.getAdPlacement());
        // getSdk creates the shared instance here if no earlier mediator has done so.
        setUserId(getSdk(context));

        adService = getSdk(context).getAdService();

        // Only the first mediator records the starting orientation, so the first
        // checkOrientationChange compares against a real value rather than -1.
        if (lastOrientation == -1) {
            Configuration configuration = context.getResources().getConfiguration();
            lastOrientation = configuration.orientation;
        }
    }

    /**
     * Only BANNER_320_50 gets explicit layout params. It converts 320x50 dp to pixels, so at
     * density 2.0 the view gets 640x100 px. Other sizes, including the leaderboard, are returned
     * untouched, and the same view object is returned either way.
     */
    private View applyBannerSize(View  view) {
        // apply the correct banner size
        if  (mAdSize.equals(AdSize.BANNER_320_50))    {
            DisplayMetrics displayMetrics   = view
                                                .getContext()
                                                .getResources()
                                                .getDisplayMetrics();
            int widthPx                     = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                                              320,
                                                                              displayMetrics);
            int heightPx                    = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                                              50,
                                                                              displayMetrics);
            RelativeLayout.LayoutParams lp  = new RelativeLayout.LayoutParams(widthPx,
                                                                              heightPx);
            view.setLayoutParams(lp);
        }

        return view;
    }

    private AppLovinSdk getSdk(Context context) {
        // After the first call, the settings below are not re-read, so later test-mode changes do
        // not reach the SDK.
        if (sdk != null) {
            return sdk;
        }

        AppLovinSdkSettings settings = new AppLovinSdkSettings(context);
        settings.setVerboseLogging(isTestModeEnabled());

        sdk = AppLovinSdk.getInstance(mPartner.getSdkKey(), settings, context);
        return sdk;
    }

    private String orientationName(int configurationOrientation) {
        // Any value other than portrait, including undefined, is labelled "landscape"; the result
        // is used only in log messages.
        return configurationOrientation == Configuration.ORIENTATION_PORTRAIT ?
                "portrait" : "landscape";
    }

    private String buildCacheKey(String type, String placement, int orientation) {
        // A null type or placement is concatenated as the text "null", so the key is never null,
        // which the Hashtable requires.
        String partnerInfo = type + "/" + placement;
        StringBuilder builder = new StringBuilder(partnerInfo);

        try {
            // If the orientation setting throws, the key is still returned without the orientation
            // suffix, so lookups keep working.
            if (ElviZaAds.isOrientationCacheEnabled()) {
                builder.append('/');
                builder.append(orientation);
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "fullscreenAdKey failed", t);
        }
        return builder.toString();
    }

    // once we have the banner displayed, need to know when it is no longer displayed

    private void addBannerAttachListener() {
        // Called from the banner adDisplayed callback; nothing is registered when no banner view
        // exists yet.
        if (adView == null) {
            return;
        }

        ChocolateLogger.i(TAG, "banner addOnAttachStateChangeListener: " + adView);

        // Each call registers another listener, so a view displayed more than once carries
        // several, and each one calls destroy when the view detaches.
        adView.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        ChocolateLogger.i(TAG, "banner attached to window");
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        ChocolateLogger.i(TAG, "banner detached from window");

                        // destroy the banner once it leaves the window
                        if (v != null) {
                            try {
                                ((AppLovinAdView) v).destroy();
                                ChocolateLogger.i(TAG, "appLovinAdView destroyed: " + v);
                            } catch (Throwable error) {
                                ChocolateLogger.e(TAG, "appLovinAdView.destroy failed: " + error);
                            }
                        }
                    }
                }
        );
    }

    private void setUserId(AppLovinSdk sdk) {
        try {
            // A null or empty user id leaves the SDK's identifier unchanged. Any exception is
            // logged, so a user-id problem never stops construction or init.
            if (!TextUtils.isEmpty(Chocolate.getUserId(mContext))) {
                sdk.setUserIdentifier(Chocolate.getUserId(mContext));
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "", t);
        }
    }

    // no message for code 204; any other code is reported as its number
    public static String errorCodeToString(int applovinErrorCode) {
        // Starting from an empty string makes += produce the decimal text, for example -103
        // becomes "-103". For 204 the result is null, and loadBanner passes that on as the failure
        // message.
        String errorMsg = "";

        switch (applovinErrorCode) {
            case 204:
                errorMsg = null;
                break;

            default:
                errorMsg += applovinErrorCode;
                break;
        }
        return errorMsg;
    }

    private void checkOrientationChange()   {
        // lastOrientation is static, so a rotation first seen by any mediator clears the cache for
        // all of them, even when orientation keying is off.
        Configuration configuration = mContext.getResources().getConfiguration();
        currentOrientation = configuration.orientation;

        // For example, lastOrientation portrait (1) and current landscape (2) clears the map and
        // leaves lastOrientation at 2, so the next check with 2 keeps entries.
        if (currentOrientation != lastOrientation) {
            ChocolateLogger.w(TAG, "orientation change detected. current: " + orientationName(currentOrientation));
            cachedEntries.clear();
        }   else    {
            ChocolateLogger.w(TAG, "orientation did not change. current: " + orientationName(currentOrientation));
        }
        lastOrientation = currentOrientation;
    }

    // apply GDPR and COPPA settings to network
    private void applyPrivacySettings(Context context)   {
        // Only ever sets consent to false; when the user is not subject to GDPR, whatever consent
        // the SDK already holds is kept.
        if (Chocolate.isSubjectToGDPR(mContext))  {
            AppLovinPrivacySettings.setHasUserConsent(false, context);
        }

        // With a request present, this overwrites any age-restricted flag set by the family policy
        // in init with the request's COPPA value. With no request, the flag is left alone.
        if (mLvdoAdRequest != null) {
            AppLovinPrivacySettings.setIsAgeRestrictedUser(mLvdoAdRequest.isCOPPAEnabled(), context);
        }
    }

    /**
     * One cached fullscreen ad. Interstitial entries fill interstitialDialog and ad; rewarded
     * entries fill rewardedAd, ad and rewardListener. The private constructor keeps creation
     * inside this class.
     */
    public static class Entry {
        public AppLovinInterstitialAdDialog    interstitialDialog;
        public AppLovinIncentivizedInterstitial rewardedAd;
        public AppLovinAd               ad;
        public ApplovinRewardAdListener rewardListener;
        public String  placement;

        private Entry() {
        }
    }

    private String getPartnerType() {
        // Returning "" instead of null lets isInterstitial and isRewardVideo call contains safely
        // and get false.
        return (mPartner != null && mPartner.getType() != null) ?
            mPartner.getType() : "";
    }


    @Override
    public boolean isGDPRReady() {
        return true;
    }

    // concurrency
    @Override
    public boolean isConcurrentRequestAllowed(String advertType) {
        // Banners may be requested alongside other requests; every other type defers to the base
        // rule.
        if (advertType.equals("banner")) {
            return true;
        }  else   {
            return super.isConcurrentRequestAllowed(advertType);
        }
    }

    @Override
    public boolean isBannerSupported() {
        // support if the ad size is standard banner or leaderboard
        return (mAdSize.equals(AdSize.BANNER_320_50) || mAdSize.equals (AdSize.LEADERBOARD_728_90));
    }

    // returns banner version of applovin ad
    @VisibleForTesting
    public AppLovinAdSize getAdSizeForBanner() {
        // Every size other than the leaderboard maps to the standard banner, including sizes that
        // isBannerSupported rejects.
        if (mAdSize.equals(AdSize.LEADERBOARD_728_90)) {
            return AppLovinAdSize.LEADER;
        }  else   {
            return AppLovinAdSize.BANNER;
        }
    }
    // mediation related
    private boolean isInterstitial() {
        // A substring match, so any type text containing "interstitial" counts, not only an exact
        // match.
        return getPartnerType().contains("interstitial");
    }

    private boolean isRewardVideo() {   return getPartnerType().contains("rewardvideo");    }

    @Override
    public void init(Context context, List<Partner> relatedPartners) {
        // On devices below the minimum, init returns before any SDK setup, user id or policy work.
        int os          = Build.VERSION.SDK_INT;
        int minVersion  = minSDKIntVersion();
        if (os < minVersion) {
            ChocolateLogger.e(TAG,  "Skipping init on partner: " + mPartner.getPartnerName() +
                                     " min sdk not met: " + minVersion +
                                     " device: " + os);
            return;
        }
        // The constructor already sets this flag, so the SDK is initialized here only when no
        // earlier path has done it; the rest of init runs either way.
        if (sdkInitialized == false) {
            sdkInitialized = true;
            AppLovinSdk.initializeSdk(context);
        }

        ChocolateLogger.i(TAG,   "mediator init. ID : " + mPartner.getSdkKey() +
                                  " PL : " + mPartner.getAdPlacement());
        // Repeats the constructor's user-id and ad-service setup, picking up any user id that has
        // changed since construction.
        setUserId(getSdk(context));

        adService = getSdk(context).getAdService();

        // apply Google family policy
        try {
            // Any mode other than none marks the user age-restricted. A failure reading the mode
            // is logged and init still completes.
            if (ElviZaAds.getGoogleFamilyPolicyMode() != ElviZaAds.GoogleFamilyPolicyMode.none) {
                AppLovinPrivacySettings.setIsAgeRestrictedUser(true, context);
            }
        }   catch (Throwable t) {
            ChocolateLogger.e(TAG, "init.  google family policy failed: " + t);
        }
    }

    @Override
    public int minSDKIntVersion() {
        // API level 21; init compares Build.VERSION.SDK_INT against this value.
        return 21;
    }

    @Override
    public void clear() {
    }  // no-op

    @Override
    public boolean isAdReadyToShow() {
        // For interstitials, only the presence of the cached dialog and ad is checked. Rewarded
        // ads also require the SDK to report the ad displayable, so an expired preload returns
        // false even though its entry exists.
        Entry   entry   = cachedEntries.get(buildCacheKey(mPartner.getType(),
                                                          mPartner.getAdPlacement(),
                                                          currentOrientation));
        if (isInterstitial()) {
            return (entry != null && entry.interstitialDialog != null && entry.ad != null);
        }   else   {
            // rewarded;  need to have cached one.
            if (isRewardVideo()) {
                if (entry == null || entry.rewardedAd == null || entry.ad == null || entry.rewardedAd.isAdReadyToDisplay() == false) {
                    return false;
                }   else   {
                    return true;
                }
            }   else    {
                return super.isAdReadyToShow();     // for all other types
            }
        }
    }

    //  === Fullscreen ===

    @Override
    public void showInterstitialAd() {
        ChocolateLogger.i(TAG, "showInterstitialAd ");

        Entry entry = cachedEntries.get(buildCacheKey(mPartner.getType(),
                                                      mPartner.getAdPlacement(),
                                                      currentOrientation));
        // The entry is removed right after showing, so a second show for the same key fails until
        // another load caches a new ad.
        if (entry != null && entry.interstitialDialog != null && entry.ad != null) {
            entry.interstitialDialog.showAndRender(entry.ad);
            cachedEntries.remove(buildCacheKey(mPartner.getType(), mPartner.getAdPlacement(),
                    currentOrientation));
        }  else   {
            ChocolateLogger.i(TAG, "showInterstitialAd failed");

            if (mInterstitialListener != null) {
                // A missing or incomplete entry is reported to the interstitial listener with code
                // 3 and null for the other arguments.
                mInterstitialListener.onInterstitialFailed(this,
                        null,
                        3,
                        null);

            }
        }
    }


    // === Pushdown ===

    @Override
    public void showPushdownAd() {
        // unused
    }

    //  === Rewarded ===

    @Override
    public void showRewardedAd() {
        Entry entry = cachedEntries.get(buildCacheKey(mPartner.getType(),
                                                      mPartner.getAdPlacement(),
                                                      currentOrientation));
        // The rewardListener is required here because the same object is passed below as all four
        // show callbacks.
        if (entry != null && entry.rewardedAd != null && entry.ad != null && entry.rewardListener != null) {
            entry.rewardedAd.show(mContext, entry.rewardListener, entry.rewardListener, entry.rewardListener, entry.rewardListener);
            // Removing the entry means each cached rewarded ad is shown at most once.
            cachedEntries.remove(buildCacheKey(mPartner.getType(), mPartner.getAdPlacement(),
                    currentOrientation));
        }  else   {
            if (mMediationRewardVideoListener != null) {
                // A missing entry, ad or listener is reported as a show error with code 3.
                mMediationRewardVideoListener.onRewardedVideoShownError(this,
                        null,
                        3);
            }
        }
    }/* end showRewardedAd() */

    private void rotatePartner() {
        // Resets the start time used by the banner no-fill tracker to measure elapsed time.
        startTime = System.currentTimeMillis();  // for no fill tracking
        // The current partner goes back into the list, the list is sorted by partnerComparator,
        // and whichever partner sorts first becomes mPartner. For example, with A current and list
        // [B, C], if A sorts first, mPartner stays A and the list is again [B, C].
        getRelatedPartners().add(mPartner);

        Collections.sort(getRelatedPartners(), partnerComparator);

        mPartner = getRelatedPartners().removeFirst();
    }

    // ===  Banner ===

    @Override
    public void showBannerAd() {
        // Rotation happens on every show call, so the banner is always loaded for the partner that
        // sorts first.
        rotatePartner();
        loadBanner();
    }/* end showBannerAd() */

    private void  loadBanner() {
        ChocolateLogger.i(TAG, "applovin load banner: AdSize: " + mAdSize.toString());

        // make sure the sdk instance exists
        getSdk(mContext);
        // Privacy flags are applied before any view or request is created for this load.
        applyPrivacySettings(mContext);

        final AppLovinAdLoadListener loadListener    = new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                // Reports the adView field passed through applyBannerSize, so the view that was
                // sized and handed over is the current one.
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdLoaded(AppLovinMediator.this, applyBannerSize(adView));
                }
            }

            @Override
            public void failedToReceiveAd(int resultCode) {
                String  errorMsg = errorCodeToString(resultCode);

                ChocolateLogger.i(TAG, "applovin banner failedToReceiveAd() errorCode: " + resultCode);

                // try the next partner in the hierarchy
                if (getRelatedPartners().size() > 0) {
                    // startTime is set only in rotatePartner, so each fallback measures from the
                    // original rotation. For example, rotation at 1000 ms, a first failure at 1300
                    // and a second at 1800 report 300 and 800.
                    long elapsedTime = System.currentTimeMillis() - startTime;

                    sendNoFillTracker(mContext, AppLovinMediator.this, mPartner, (int) elapsedTime);

                    // make next attempt
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(TAG,   "banner failed; will make another attempt for " +
                                              mPartner.getAdUnitId() +
                                              " ad network id: " +
                                              mPartner.getAdNetworkId());

                    // A failed partner was removed with removeFirst and is not put back here. Each
                    // retry builds a new view with new listeners, and the chain stops once the
                    // list is empty.
                    loadBanner();
                }  else   {
                    // out of opportunities.
                    if (mBannerListener != null) {
                        // errorMsg is null when resultCode is 204, and otherwise the code as text.
                        mBannerListener.onBannerAdFailed( AppLovinMediator.this,
                                                          null,
                                                          resultCode,
                                                          errorMsg);
                    }
                }
            }/* end failedToreceiveAd() */
        };/* end AppLovinAdLoadListener */

        final AppLovinAdDisplayListener displayListener = new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                ChocolateLogger.i(TAG, "applovin banner adDisplayed()");

                // The detach listener is added only once the ad has actually been displayed.
                addBannerAttachListener();
            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                ChocolateLogger.i(TAG, "applovin banner adHidden()");

                // "Attached" here means the view was created with this mediator's context, not
                // that it is currently in a window.
                if (mBannerListener != null && isBannerAttachedToContext()) {
                    mBannerListener.onBannerAdClosed(AppLovinMediator.this, adView);
                }
            }
        };/* end AppLovinAdDisplayListener */

        final AppLovinAdClickListener   clickListener   = new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd appLovinAd) {
                ChocolateLogger.i(TAG, "applovin banner adClicked()");

                if (mBannerListener != null && isBannerAttachedToContext()) {
                    mBannerListener.onBannerAdClicked(AppLovinMediator.this, adView);
                }
            }
        };/* end AppLovinAdClickListener */

        // Pull from cache
        try {
            // The lookup key uses the partner name, size text and mPlacement, not the partner's ad
            // placement. Any failure falls through to a normal load.
            View view = Cache.getView(mPartner.getPartnerName(),
                    mAdSize.toString(),
                    mPlacement);
            if (view != null) {
                // A cached view is reused only if it was built with the same context. Otherwise it
                // is evicted, and a new view is loaded below.
                if (view.getContext() != null && view.getContext().equals(mContext)) {
                    ChocolateLogger.i(TAG, "BannerCache. found banner view in cache: " +
                                            view +
                                            " for key: " +
                                            mPartner.getPartnerName());

                    // Without a banner listener, the cached view is neither assigned to adView nor
                    // reported, and the method still returns without loading.
                    if (mBannerListener != null) {
                        adView = (AppLovinAdView) view;
                        // The load listener is not reattached because the cached view has already
                        // loaded; click and display callbacks are rebound so they reach this
                        // mediator.
                        adView.setAdClickListener(clickListener);
                        adView.setAdDisplayListener(displayListener);
                        View newView = applyBannerSize(adView);

                        // this refers to the mediator here because the code is not inside an
                        // anonymous listener.
                        mBannerListener.onBannerAdLoaded(this, newView);
                        ChocolateLogger.i(TAG, "banner onAdLoaded()");
                    }
                    return;
                }   else    {
                    ChocolateLogger.i(TAG, "BannerCache. found banner view in cache, but different original context.  view context: " +
                                             view.getContext() +
                                             " current: " +
                                             mContext +
                                             " for key: " +
                                             mPartner.getPartnerName());

                    Cache.removeView(mPartner.getPartnerName(),
                        mAdSize.toString(),
                        mPlacement);
                }
            }
        } catch (Throwable error) {
            // caching lookup failed for some reason
            ChocolateLogger.e(TAG, "cached banner ad failed: " + error);
        }
        /*
         * Load a banner ad...
         */

        ChocolateLogger.i(TAG, "applovin load banner: " + mAdSize.toString() +
                                " placement: " +
                                mPartner.getAdPlacement()
        );

        // An empty or null placement creates a view with no zone, sized only by
        // getAdSizeForBanner.
        if (!TextUtils.isEmpty(mPartner.getAdPlacement())) {
            adView = new AppLovinAdView(getAdSizeForBanner(), mPartner.getAdPlacement(), mContext);
        }   else    {
            adView = new AppLovinAdView(getAdSizeForBanner(), mContext);
        }

        adView.setAdLoadListener(loadListener);
        adView.setAdClickListener(clickListener);
        adView.setAdDisplayListener(displayListener);

        // The result arrives through loadListener's adReceived or failedToReceiveAd.
        adView.loadNextAd();
    }/* end loadBanner() */

    private boolean isBannerAttachedToContext() {
        if (mContext != null && adView != null && adView.getContext() != null && adView.getContext().equals(mContext)) {
            return true;
        }   else   {
            return false;
        }
    }

    /* === === ApplovinInterstitialAdDialog === */
    public  void loadInterstitial() {
        // Runs first so that stale entries from another orientation are cleared and the key below
        // uses the current orientation.
        checkOrientationChange();
        // A new listener is built on every call, so the cached path must reattach it to the
        // existing dialog before use.
        AppLovinInterstitialAdListener listener = new AppLovinInterstitialAdListener(this, mPartner, mInterstitialListener);

        // reuse a cached ad if there is one
        Entry   entry = cachedEntries.get(buildCacheKey(mPartner.getType(),
                                                        mPartner.getAdPlacement(),
                                                        currentOrientation));
        AppLovinInterstitialAdDialog dialog   = null;
        AppLovinAd  ad = null;

        if (entry != null) {
            dialog  = entry.interstitialDialog;
            ad      = entry.ad;
        }

        // Reports the cached ad as loaded at once, without any network request. The entry stays in
        // the map until showInterstitialAd removes it.
        if (dialog != null && ad != null) {
            ChocolateLogger.i(TAG, "loadInterstitialInstances found cached");
            listener.setAdType(mPartner.getType());
            listener.setDialog(dialog);
            listener.setZoneId(mPartner.getAdPlacement());

            dialog.setAdDisplayListener(listener);
            dialog.setAdClickListener(listener);
            dialog.setAdVideoPlaybackListener(listener);

            // sends to interstitialListener. loaded
            listener.adReceived(ad);
            ChocolateLogger.i(TAG, "loadInterstitialInstances.  cached ad found.");
            return;
        }   /* endif we have cached one */

        // No usable entry was found, so a new dialog is created on the shared SDK and the ad is
        // fetched separately through adService.
        dialog = AppLovinInterstitialAd.create(getSdk(mContext), mContext);

        dialog.setAdDisplayListener(listener);
        dialog.setAdClickListener(listener);
        dialog.setAdVideoPlaybackListener(listener);

        listener.setAdType(mPartner.getType());
        listener.setDialog(dialog);
        listener.setZoneId(mPartner.getAdPlacement());

        // An empty placement requests by interstitial size; otherwise the placement is used as the
        // zone id.
        if (TextUtils.isEmpty(mPartner.getAdPlacement())) {
            adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, listener);
            ChocolateLogger.i(TAG, "loadInterstitialInstances.  loadNextAd.");
        }   else    {
            ChocolateLogger.i(TAG, "loadInterstitialInstances interstitialPlacementId: " +
                                    mPartner.getAdPlacement());

            adService.loadNextAdForZoneId(mPartner.getAdPlacement(), listener);
            ChocolateLogger.i(TAG, "loadInterstitialInstances.  loadNextAdForZoneId.");
        }

    }   /* end loadInterstitial() */

    /**
     * The key uses this instance's currentOrientation, and an existing entry under the same key is
     * replaced.
     */
    public  void cacheInterstitialAd(   AppLovinAd ad,
                                        AppLovinInterstitialAdDialog interstitialDialog,
                                        String  placement,
                                        String  type) {
        Entry   entry = new Entry();
        entry.ad                  = ad;
        entry.interstitialDialog  = interstitialDialog;
        entry.placement           = placement;

        String cacheKey = buildCacheKey(type, placement, currentOrientation);
        cachedEntries.put(cacheKey, entry);
    }

    @Override
    public void loadRewardedAd() {
        // Rotation happens before loading, so the rewarded request targets the partner that sorts
        // first.
        rotatePartner();
        loadRewarded();
    }

    @Override
    public void loadInterstitialAd() {
        // Rotation happens before loading, so the interstitial request targets the partner that
        // sorts first.
        rotatePartner();
        loadInterstitial();
    }

    /* === === Rewarded === */
    public void loadRewarded() {
        // Runs first so that stale entries are cleared and the lookup key reflects the current
        // orientation.
        checkOrientationChange();

        ApplovinRewardAdListener    listener = new ApplovinRewardAdListener(this, mPartner, mMediationRewardVideoListener);

        // reuse a cached ad if there is one
        Entry   entry = cachedEntries.get(buildCacheKey(mPartner.getType(),
                                                        mPartner.getAdPlacement(),
                                                        currentOrientation));

        AppLovinIncentivizedInterstitial rewardedAd         = null;
        AppLovinAd                       ad                 = null;

        if (entry != null) {
            rewardedAd  =   entry.rewardedAd;
            ad          =   entry.ad;
        }

        // A cached entry whose ad is no longer displayable is ignored, not removed. A new preload
        // follows, and the entry is replaced only if the new ad is cached under the same key.
        if (rewardedAd != null && ad != null && rewardedAd.isAdReadyToDisplay()) {
            listener.setAdType(mPartner.getType());
            listener.setIncentivizedInterstitial(rewardedAd);
            listener.setZoneId(mPartner.getAdPlacement());

            // report the cached ad as loaded
            listener.adReceived(ad);
            ChocolateLogger.i(TAG, "loadRewardedInstances.  cached ad found.");
            return;
        }   /* endif we have cached one */

        // An empty placement creates a rewarded object with no zone; otherwise the placement is
        // the zone id.
        if  (TextUtils.isEmpty(mPartner.getAdPlacement())) {     // no-zone
            rewardedAd = AppLovinIncentivizedInterstitial.create(getSdk(mContext));
        } else {
            rewardedAd = AppLovinIncentivizedInterstitial.create(mPartner.getAdPlacement(), getSdk(mContext));
        }

        listener.setZoneId(mPartner.getAdPlacement());
        listener.setIncentivizedInterstitial(rewardedAd);
        listener.setAdType(mPartner.getType());

        // The preload result is delivered to listener, which holds the type, zone and rewarded
        // object set just above.
        rewardedAd.preload(listener);
        ChocolateLogger.i(TAG, "loadRewardedInstances preload");
    }

    /**
     * Storing the listener lets showRewardedAd pass it as the show callbacks. The key uses this
     * instance's currentOrientation, and a same-key entry is replaced.
     */
    public void cacheRewardedAd(AppLovinAd ad,
            AppLovinIncentivizedInterstitial rewardedAd,
            ApplovinRewardAdListener listener,
            String placement,
            String type) {

        Entry   entry = new Entry();
        entry.rewardedAd      = rewardedAd;
        entry.ad              = ad;
        entry.placement       = placement;
        entry.rewardListener  = listener;

        String cacheKey = buildCacheKey(type, placement, currentOrientation);

        cachedEntries.put(cacheKey, entry);
    }

    @Override
    public void pause() {
        // Only the banner view is paused; cached fullscreen ads are unaffected.
        if (adView != null) {
            try {
                adView.pause();
            }   catch (Throwable t) {
                ChocolateLogger.e(TAG, "pause() : " + t);
            }
        }
    }

    @Override
    public void resume() {
        // Only the banner view is resumed, and failures are logged rather than thrown.
        if (adView != null) {
            try {
                adView.resume();
            }   catch (Throwable t) {
                ChocolateLogger.e(TAG, "resume() : " + t);
            }
        }
    }
}
