/*
 * Adapts the Nimbus ad SDK to the Mediator contract for banner, native, pre-roll, interstitial and
 * rewarded ads. Loaded bid responses go into the shared Cache, and each show or render method
 * reads them back from there. Interstitial and rewarded responses are keyed by ad type with an
 * empty placement; banner and pre-roll ones by type-dash-size plus mPlacement. Fullscreen ads are
 * launched as NimbusFullscreenAdActivity, and events broadcast under NIMBUS_EVENT_ACTION reach a
 * receiver registered just before that launch. The single stored AdController comes from the last
 * pre-roll rendered and is what pause, resume and clear act on.
 */
package com.elviza.android.ads.nimbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.valtator.Nimbus;
import com.valtator.NimbusAd;
import com.valtator.NimbusAdManager;
import com.valtator.NimbusError;
import com.valtator.openrtb.request.App;
import com.valtator.openrtb.request.Format;
import com.valtator.request.NimbusResponse;
import com.valtator.render.AdController;
import com.valtator.render.AdEvent;
import com.valtator.render.FANAdRenderer;
import com.valtator.render.StaticAdRenderer;
import com.valtator.render.VideoAdRenderer;
import com.valtator.request.FANDemandProvider;
import com.valtator.request.NimbusRequest;
import com.elviza.android.ads.AdRequest;
import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.LocalBroadcastManager;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;

import java.util.List;

public class NimbusMediator extends Mediator{
    private static final String TAG = "NimbusMediator";
    /**
     * Shared by every request this instance makes; each result comes back to the listener passed
     * with that request.
     */
    private final NimbusAdManager adManager = new NimbusAdManager();
    /**
     * Set only when a pre-roll video renders; pause, resume and clear act on it and do nothing
     * while it is null.
     */
    private AdController adController;
    /**
     * Static, so the SDK setup in init runs once per process no matter how many mediators exist.
     */
    private static boolean initialized;

    /**
     * Cache lifetime for loaded responses: 1000 × 60 × 60 = 3,600,000 ms, one hour.
     */
    public static final long LIFETIME = 1000 * 60 * 60;

    /**
     * Intent action and extra keys: launchFullscreenAd puts the rewarded, partner and Facebook
     * flags into the launch intent, and eventReceiver reads the event name and error code from
     * broadcasts.
     */
    public static final String NIMBUS_EVENT_ACTION = "com.elviza.android.ads.nimbus.nimbusEvent";
    public static final String EVENT_IMPRESSION = "impression";
    public static final String EVENT_DESTROYED = "destroyed";
    public static final String EVENT_COMPLETED = "completed";
    public static final String EVENT_CLICKED = "clicked";
    public static final String EVENT_ERROR = "error";

    public static final String EXTRA_EVENT_NAME = "event_name";
    public static final String EXTRA_EVENT_ERROR_CODE = "event_error_code";
    public static final String EXTRA_IS_REWARDED = "isRewarded";
    public static final String EXTRA_PARTNER_NAME = "partnerName";
    public static final String EXTRA_IS_FACEBOOK = "isFacebook";

    public NimbusMediator(Partner partner, Context context) {
        super(partner, context);
    }

    @Override
    public int minSDKIntVersion() {
        return 19;
    }

    @Override
    public boolean isAdReadyToShow() {
        // For fullscreen types, readiness means a response is still cached under the key the
        // interstitial and rewarded listeners write; other types defer to the base class.
        if( mPartner != null && (mPartner.getType().equals("interstitial") || mPartner.getType().equals("rewardvideo")) ) {
            return hasCachedAdObject();
        }
        return super.isAdReadyToShow();
    }

    @Override
    public boolean isBannerSupported() {

        // Only 300x250 and 320x50 banners are supported.

        boolean retval = false;
        // Both sides must match exactly, e.g. 320x100 returns false.
        if (mAdSize.getWidth() == 300 && mAdSize.getHeight() == 250) {
            retval = true;
        }
        else if (mAdSize.getWidth() == 320 && mAdSize.getHeight() == 50) {
            retval = true;
        }
        return retval;
    }

    @Override
    public void init(Context context, List<Partner> partners) {
        ChocolateLogger.i(TAG, "init");

        // The flag is set before the SDK setup below, so every later call from any instance
        // returns here.
        if (initialized) {
            return;
        }
        initialized = true;

        AdRequest adRequest = new AdRequest(context);
        App app = new App();
        app.name = adRequest.getAppName();
        app.bundle = adRequest.getAppBundle();
        app.domain = adRequest.getAppDomain();
        app.storeurl = adRequest.getAppStoreUrl();

        // Missing domain and bundle both fall back to the package name.
        if (app.domain == null) {
            app.domain = context.getPackageName();
        }
        if (app.bundle == null) {
            app.bundle = context.getPackageName();
        }

        ChocolateLogger.w(TAG, "init. name: " + app.name + " bundle: " + app.bundle + " domain: " + app.domain + " storeUrl: " + app.storeurl );
        NimbusAdManager.setApp(app);

        final String defAppKey = "dev-publisher";
        final String defApiKey = "YOUR_NIMBUS_API_KEY";
        final String defAppId = "";

        // These defaults stay in effect when no partner passes the checks below.
        String appKey = defAppKey;
        String apiKey = defApiKey;
        String appId = defAppId;
        // The first partner whose app key, API key and app ID are all non-empty supplies all
        // three; values are never mixed across partners.
        for (Partner partner : partners) {

            // Skip placeholder values that are wrapped in brackets.
            if (partner.getAppKey().startsWith("[") || partner.getAppKey().endsWith("[") ||
                    partner.getApiKey().startsWith("[") || partner.getApiKey().endsWith("]")) {

                ChocolateLogger.w(TAG, "invalid values. appKey: " + partner.getAppKey());
                continue;
            }
            if (!TextUtils.isEmpty(partner.getAppKey()) &&
                    !TextUtils.isEmpty(partner.getApiKey()) &&
                    !TextUtils.isEmpty(partner.getAppId())) {
                appKey = partner.getAppKey();
                apiKey = partner.getApiKey();
                appId = partner.getAppId();
                break;
            }
        }

        // Both branches initialize with the same keys; test mode also forwards SDK log messages to
        // ChocolateLogger and turns on the SDK's test mode.
        if (ElviZaAds.isTestModeEnabled()) {
            Nimbus.initialize(context, appKey, apiKey);
            Nimbus.addLogger(new Nimbus.Logger() {
                @Override
                public void log(int logLevel, @NonNull String message) {
                    ChocolateLogger.i("NimbusLogger", message);
                }
            });
            Nimbus.setTestMode(true);
        }
        else {
            Nimbus.initialize(context, appKey, apiKey);
        }

        // The FAN demand provider gets the chosen app ID, which is the empty default when no
        // partner qualified.
        FANDemandProvider.Companion.initialize(context.getApplicationContext(), appId);
        ChocolateLogger.i(TAG, "init.  appKey: " + appKey + " appId: " + appId );
    }

    @Override
    public void clear() {
        // Stops only the stored pre-roll controller; fullscreen and native ads are not tracked
        // here.
        if(adController != null) {
            adController.stop();
        }
    }

    @Override
    public void showBannerAd() {
        // The key is the type, a dash, then the AdSize's string form. The request placement falls
        // back to this key when mPlacement is empty, but the cache is always keyed with mPlacement
        // itself.
        final String adKey = mPartner.getType() + "-" + mAdSize;
        final String placement = (TextUtils.isEmpty(mPlacement) ? adKey : mPlacement);
        ChocolateLogger.i(TAG, "showBannerAd " + placement);

        // See if a pre-bid has already been made.
        NimbusResponse response = (NimbusResponse)Cache.getAdObject(mPartner.getPartnerName(), adKey, mPlacement);
        // A cached pre-bid is reported as loaded without a new request and stays in the cache;
        // renderNativeAdView reads and removes the same key.
        if (response != null) {
            ChocolateLogger.i(TAG, "showBannerAd found cached nimbusResponse. " + placement);

            mPartner.setYield(response.bid_in_cents / 100f, response.network);
            mPartner.setBidder(response.network);
            mBannerListener.onBannerAdLoaded(NimbusMediator.this, response);
            return;
        }

        // Requests a banner bid in the format toAdFormat picks; the response is cached for an hour
        // under the key checked above, so a repeat call within that time takes the cached path.
        adManager.makeRequest(mContext, NimbusRequest.forBannerAd(placement, toAdFormat(mAdSize), 0), new NimbusAdManager.Listener() {
            @Override
            public void onAdRendered(AdController adController) {
                ChocolateLogger.i(TAG, adKey + " makeRequest onAdRendered");
            }

            @Override
            public void onAdResponse(NimbusResponse response) {
                ChocolateLogger.i(TAG, adKey + " makeRequest onAdResponse " + mAdSize + " network: " + response.network + " yield: " + (response.bid_in_cents / 100f));

                // The yield is the bid converted from cents, e.g. bid_in_cents 150 gives 1.5.
                mPartner.setYield(response.bid_in_cents / 100f, response.network);
                mPartner.setBidder(response.network);
                Cache.putAdObject(mPartner.getPartnerName(), adKey, mPlacement, response, LIFETIME);
                mBannerListener.onBannerAdLoaded(NimbusMediator.this, response);
            }

            @Override
            public void onError(NimbusError nimbusError) {
                ChocolateLogger.i(TAG, adKey + " makeRequest onError: " + nimbusError);
                // The numeric code is the error type's ordinal, and the string from toErrorCode is
                // null for a no-bid.
                mBannerListener.onBannerAdFailed(NimbusMediator.this, null, nimbusError.errorType.ordinal(), toErrorCode(nimbusError));
            }
        });
    }

    @Override
    public void loadInterstitialAd() {
        // The placement falls back to type-dash-size, but InterstitialAdListener caches the result
        // under the type alone with an empty placement.
        adManager.makeRequest(mContext, NimbusRequest.forInterstitialAd(TextUtils.isEmpty(mPlacement) ? mPartner.getType() + "-" + mAdSize : mPlacement), new InterstitialAdListener(this));
    }

    @Override
    public void loadRewardedAd() {
        adManager.makeRequest(mContext, NimbusRequest.forRewardedVideo(TextUtils.isEmpty(mPlacement) ? mPartner.getType() + "-" + mAdSize : mPlacement), new RewardedAdListener(this));
    }

    @Override
    public void showInterstitialAd() {
        final String type = mPartner.getType();

        // The same cache key InterstitialAdListener writes; the entry is not removed here.
        NimbusResponse response = (NimbusResponse)Cache.getAdObject(mPartner.getPartnerName(), type, "");

        if (response == null) {
            ChocolateLogger.e(TAG, " showInterstitialAd. nimbusResponse not in cache.");
            // With nothing cached, the listener gets failure code 3 and no error string.
            mInterstitialListener.onInterstitialFailed(NimbusMediator.this, null, 3, null);
            return;
        }

        // A network named "facebook", in any letter case, sets the Facebook flag passed to the
        // activity.
        launchFullscreenAd(false, response.network().equalsIgnoreCase("facebook"));
    }

    @Override
    public void showRewardedAd() {
        // Same flow as showInterstitialAd, reading the key RewardedAdListener writes and launching
        // with the rewarded flag set.
        final String type = mPartner.getType();

        NimbusResponse response = (NimbusResponse)Cache.getAdObject(mPartner.getPartnerName(), type, "");

        if (response == null) {
            ChocolateLogger.e(TAG, " showRewardedAd. nimbusResponse not in cache.");
            mMediationRewardVideoListener.onRewardedVideoFailed(NimbusMediator.this, null, 3, null);
            return;
        }

        launchFullscreenAd(true, response.network().equalsIgnoreCase("facebook"));
    }

    @Override
    public void showPreRollAd(final ViewGroup viewGroup) {

        final String key = mPartner.getType() + "-" + mAdSize;
        ChocolateLogger.i(TAG, "showPreRollAd. " + key);

        // Reads the response loadPreRollAd cached; the container is emptied before the video
        // renderer adds its view.
        NimbusResponse response = (NimbusResponse)Cache.getAdObject(mPartner.getPartnerName(), key, mPlacement);
        viewGroup.removeAllViews();

        new VideoAdRenderer().render(response, viewGroup, new NimbusAdManager.Listener() {

            @Override
            public void onAdRendered(AdController adController) {

                ChocolateLogger.i(TAG, key + " onAdRendered");
                // Kept so pause, resume and clear can control this playback.
                NimbusMediator.this.adController = adController;
                adController.start();
                adController.listeners().add(new AdController.Listener() {
                    @Override
                    public void onAdEvent(AdEvent adEvent) {
                        ChocolateLogger.i(TAG, key + " onAdEvent: " + adEvent);

                        // Completion and destruction both report completion, so a closed video
                        // counts as finished; IMPRESSION maps to shown.
                        if (adEvent == AdEvent.COMPLETED || adEvent == AdEvent.DESTROYED) {
                            mPrerollVideoListener.onPrerollAdCompleted(NimbusMediator.this, viewGroup);
                        }
                        else if (adEvent == AdEvent.CLICKED) {
                            mPrerollVideoListener.onPrerollAdClicked(NimbusMediator.this, viewGroup);
                        }
                        else if (adEvent == AdEvent.IMPRESSION) {
                            mPrerollVideoListener.onPrerollAdShown(NimbusMediator.this, viewGroup);
                        }
                    }

                    @Override
                    public void onError(NimbusError nimbusError) {
                        ChocolateLogger.i(TAG, key + " onError: " + nimbusError);
                        // Playback errors use the fixed failure code 6, while render errors below
                        // use the error type's ordinal.
                        mPrerollVideoListener.onPrerollAdFailed(NimbusMediator.this, null, 6, toErrorCode(nimbusError));
                    }
                });
            }

            @Override
            public void onAdResponse(NimbusResponse nimbusResponse) {
                ChocolateLogger.i(TAG, key + " onAdResponse");
            }

            @Override
            public void onError(NimbusError nimbusError) {
                ChocolateLogger.i(TAG, key + " onError: " + nimbusError);
                mPrerollVideoListener.onPrerollAdFailed(NimbusMediator.this, null, nimbusError.errorType.ordinal(), toErrorCode(nimbusError));
            }
        });
        // The entry is removed right after render is called, whatever the render outcome, so a
        // cached response is handed to the renderer only once.
        Cache.removeAdObject(mPartner.getPartnerName(), key, mPlacement);
    }

    @Override
    public void loadPreRollAd() {
        final String adKey = mPartner.getType() + "-" + mAdSize;
        final String placement = TextUtils.isEmpty(mPlacement) ? adKey : mPlacement;
        ChocolateLogger.i(TAG, "loadPreRollAd " + placement);

        NimbusResponse response = (NimbusResponse)Cache.getAdObject(mPartner.getPartnerName(), adKey, mPlacement);
        if (response != null) {
            ChocolateLogger.i(TAG, "loadPreRollAd found cached nimbusResponse. " + placement);

            mPartner.setYield(response.bid_in_cents / 100f, response.network);
            mPartner.setBidder(response.network);
            mPrerollVideoListener.onPrerollAdLoaded(NimbusMediator.this, response);
            return;
        }

        // Pre-roll bids are requested as rewarded video with the resolved placement, then cached
        // under the type-size key and mPlacement that showPreRollAd reads.
        adManager.makeRequest(mContext, NimbusRequest.forRewardedVideo(placement), new NimbusAdManager.Listener() {
            @Override
            public void onAdRendered(AdController adController) {

                ChocolateLogger.i(TAG, adKey + " loadPreRollAd onAdRendered");
            }

            @Override
            public void onAdResponse(NimbusResponse response) {

                ChocolateLogger.i(TAG, adKey + " preroll onAdResponse network: " + response.network + " yield: " + (response.bid_in_cents / 100f));

                mPartner.setYield(response.bid_in_cents / 100f, response.network);
                mPartner.setBidder(response.network);
                Cache.putAdObject(mPartner.getPartnerName(), adKey, mPlacement, response, LIFETIME);

                mPrerollVideoListener.onPrerollAdLoaded(NimbusMediator.this, response);
            }

            @Override
            public void onError(NimbusError nimbusError) {

                ChocolateLogger.i(TAG, adKey + " loadPreRollAd onError: " + nimbusError);
                mPrerollVideoListener.onPrerollAdFailed(NimbusMediator.this, null, nimbusError.errorType.ordinal(), toErrorCode(nimbusError));
            }
        });
    }

    @Override
    public void showPushdownAd() {
    }

    @Override
    public void pause()
    {
        // The key only feeds the log line; pause and resume touch only the pre-roll controller.
        final String key = mPartner.getType() + "-" + mAdSize;
        ChocolateLogger.i(TAG, "pause " + key);
        if(adController != null)
            adController.stop();
    }

    @Override
    public void resume()
    {
        final String key = mPartner.getType() + "-" + mAdSize;
        ChocolateLogger.i(TAG, "resume " + key);
        if(adController != null)
            adController.start();
    }

    @Override
    public View renderNativeAdView() {

        final String adKey = mPartner.getType() + "-" + mAdSize;
        ChocolateLogger.i(TAG, "renderNativeAdView. " + adKey);
        // Reads the response showBannerAd cached under the same type-size key and placement.
        NimbusResponse response = (NimbusResponse)Cache.getAdObject(mPartner.getPartnerName(), adKey, mPlacement);

        if (response == null) {
            ChocolateLogger.w(TAG, "renderNativeAdView. failed. nimbusResponse removed from cache.");
            return null;
        }

        NimbusAdManager.Listener listener = new NimbusAdManager.Listener() {

            @Override
            public void onAdRendered(AdController adController) {
                ChocolateLogger.i(TAG, adKey + " renderNativeAdView onAdRendered");
            }

            @Override
            public void onAdResponse(NimbusResponse nimbusResponse) {
                ChocolateLogger.i(TAG, adKey + " renderNativeAdView onAdResponse");
            }

            @Override
            public void onError(NimbusError nimbusError) {
                ChocolateLogger.i(TAG, adKey + " renderNativeAdView onError: " + nimbusError);
                // Render failures reach the banner listener with the same codes as a failed banner
                // request.
                mBannerListener.onBannerAdFailed(NimbusMediator.this, null, nimbusError.errorType.ordinal(), toErrorCode(nimbusError));
            }
        };
        // The ad is drawn into a new FrameLayout returned to the caller, and the cache entry is
        // removed after the render call, so a cached response is used only once.
        FrameLayout viewGroup = new FrameLayout(mContext);
        renderAd(response, viewGroup, listener);

        Cache.removeAdObject(mPartner.getPartnerName(), adKey, mPlacement);
        return viewGroup;
    }

    private boolean isRewardedVideo() {
        return mPartner.getType().equals("rewardvideo");
    }

    /**
     * Beyond the two sizes isBannerSupported accepts, 728x90 also maps, to LEADERBOARD; any other
     * size, e.g. 300x600, gets BANNER_320_50.
     */
    private Format toAdFormat(AdSize adSize) {
        // Unsupported sizes fall back to 320x50.

        if (adSize.getWidth() == 320 && adSize.getHeight() == 50) {
            return Format.BANNER_320_50;
        }
        else if (adSize.getWidth() == 300 && adSize.getHeight() == 250) {
            return Format.LETTERBOX;
        }
        else if (adSize.getWidth() == 728 && adSize.getHeight() == 90) {
            return Format.LEADERBOARD;
        }
        return Format.BANNER_320_50;
    }

    /**
     * Turns a Nimbus error into the string code passed to failure callbacks: null for NO_BID,
     * otherwise the error type's ordinal as text, e.g. ordinal 4 gives "4".
     */
    public static String toErrorCode(NimbusError nimbusError) {

        String errorcode = null;
        if (nimbusError.errorType != NimbusError.ErrorType.NO_BID) {
            errorcode = "" + nimbusError.errorType.ordinal();
        }
        return errorcode;
    }

    /**
     * Picks the renderer by network: "facebook" in any letter case uses FANAdRenderer, anything
     * else StaticAdRenderer, and both report to the given listener.
     */
    private void renderAd(NimbusAd response, ViewGroup viewGroup, NimbusAdManager.Listener listener) {
        String network = response.network();
        boolean isFacebook = network.equalsIgnoreCase("facebook");

        if(isFacebook) {
            new FANAdRenderer().render(response, viewGroup, listener);
        }
        else {
            new StaticAdRenderer().render(response, viewGroup, listener);
        }
    }

    /**
     * Checks the fullscreen cache key: the partner name and type with an empty placement.
     */
    private boolean hasCachedAdObject() {
        NimbusResponse response = (NimbusResponse)Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), "");
        return response != null;
    }

    private void launchFullscreenAd(boolean isRewarded, boolean isFacebook) {
        // The receiver is registered before the activity starts, so events sent as soon as it
        // opens are received; it unregisters itself on an error or destroyed event.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(eventReceiver,
                new IntentFilter(NIMBUS_EVENT_ACTION));

        Intent intent = new Intent(mContext, NimbusFullscreenAdActivity.class);
        intent.putExtra(EXTRA_IS_REWARDED, isRewarded);
        intent.putExtra(EXTRA_PARTNER_NAME, mPartner.getPartnerName());
        intent.putExtra(EXTRA_IS_FACEBOOK, isFacebook);
        mContext.startActivity(intent);
    }

    /**
     * Turns broadcast events into listener callbacks; it chooses rewarded or interstitial from the
     * partner type at the moment each event arrives.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventName = intent.getStringExtra(EXTRA_EVENT_NAME);
            if (eventName == null) {
                ChocolateLogger.e(TAG, "onReceive.  eventName is null.");
                return;
            }
            // Clicks are forwarded only for interstitials and completion only for rewarded video;
            // unknown event names fall through with no callback.
            switch (eventName) {
                case EVENT_IMPRESSION:
                    if (isRewardedVideo()) {
                        ChocolateLogger.i(TAG, "onRewardedVideoShown");
                        mMediationRewardVideoListener.onRewardedVideoShown(NimbusMediator.this, null);
                    }
                    else {
                        ChocolateLogger.i(TAG, "onInterstitialShown");
                        mInterstitialListener.onInterstitialShown(NimbusMediator.this, null);
                    }
                    break;
                case EVENT_CLICKED:
                    if (!isRewardedVideo()) {
                        ChocolateLogger.i(TAG, "onInterstitialClicked");
                        mInterstitialListener.onInterstitialClicked(NimbusMediator.this, null);
                    }
                    break;
                case EVENT_ERROR:
                    // Error and destroyed end the session, so both unregister the receiver; an
                    // error reports failure code 3 with the broadcast's error string, which may be
                    // null.
                    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(eventReceiver);
                    final String errorcode = intent.getStringExtra(EXTRA_EVENT_ERROR_CODE);

                    if (isRewardedVideo()) {
                        ChocolateLogger.i(TAG, "onRewardedVideoFailed errorCode: " + errorcode);
                        mMediationRewardVideoListener.onRewardedVideoFailed(NimbusMediator.this, null, 3, errorcode);
                    }
                    else {
                        ChocolateLogger.i(TAG, "onInterstitialFailed errorCode: " + errorcode);
                        mInterstitialListener.onInterstitialFailed(NimbusMediator.this, null, 3, errorcode);
                    }
                    break;
                case EVENT_COMPLETED:
                    if (isRewardedVideo()) {
                        ChocolateLogger.i(TAG, "onRewardedVideoCompleted");
                        mMediationRewardVideoListener.onRewardedVideoCompleted(NimbusMediator.this, null);
                    }
                    break;
                case EVENT_DESTROYED:
                    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(eventReceiver);
                    if (isRewardedVideo()) {
                        ChocolateLogger.i(TAG, "onRewardedVideoDismissed");
                        mMediationRewardVideoListener.onRewardedVideoDismissed(NimbusMediator.this, null);
                    }
                    else {
                        ChocolateLogger.i(TAG, "onInterstitialDismissed");
                        mInterstitialListener.onInterstitialDismissed(NimbusMediator.this, null);
                    }
                    break;
            }
        }
    };
}
