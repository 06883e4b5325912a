package com.elviza.android.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import androidx.annotation.VisibleForTesting;

import java.net.URLEncoder;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Mediator is the base class for partner mediators. Each subclass loads and
 * shows ads of a single partner (network) and reports its auction state.
 */
public abstract class Mediator {
    public static final String PARTNER_ID_PLACEHOLDER = "PARTNER_ID";
    public static final String STATUS_PLACEHOLDER = "STATUS";
    public static final String MEASURE_PLACEHOLDER = "MEASURE";
    public static final String RESPONSE_TIME_PLACEHOLDER = "RESPONSE_TIME";
    public static final String YIELD_PLACEHOLDER = "YIELD";
    private static final String USER_ID_PLACEHOLDER = "USER_ID";
    private static final String NAME_PLACEHOLDER = "NAME";

    private static final String AMOUNT_PLACEHOLDER = "AMOUNT";
    private static final String TIMESTAMP_PLACEHOLDER = "TIMESTAMP";
    private static final String DIGEST_PLACEHOLDER = "DIGEST";

    private static final String TAG = "Mediator";

    private MediaController mediaController;

    private boolean isStarted;

    private boolean prefetch;

    private int errorCode;

    public Context mContext;
    public Partner mPartner;


    private String auctionSecret;

    // Ad view of the loaded ad.
    private View adView;

    public AdSize mAdSize;

    private Object nativeAdObject;

    public AdRequest mLvdoAdRequest;
    public String mAdUnitID;
    public String mPlacement;
    public void setPlacement(String placement) {
        this.mPlacement = placement;
    }

    private String impressionOrClickTrackingUrl;

    private String trackingUrlTemplate;

    private String responseUrl;

    private String viewUrl;

    private String trackerEndPoint;

    private String placementUrl;

    private String rewardAdCompleteUrl;

    private long responseTime;

    private LVDOConstants.LVDOAdStatus status;

    private boolean hasAd;

    private String auctionId;
    public long startTime;

    public int template;

    public void setTemplate(int template) {
        this.template = template;
    }

    /**
     * The partner and context are stored as given. Many methods below dereference mPartner and
     * mContext without a null check.
     */
    public Mediator(Partner network, Context context) {
        this.mPartner = network;
        this.mContext = context;
    }

    public abstract void showPushdownAd();

    /**
     * Each mediator that includes a banner ad partner needs to implement showBannerAd()
     */
    public abstract void showBannerAd();

    /**
     * Each mediator that includes an interstitial ad partner needs to implement loadInterstitialAd()
     */
    public abstract void loadInterstitialAd();

    /**
     * Each mediator that includes an interstitial ad partner needs to implement showInterstitialAd()
     */
    public abstract void showInterstitialAd();

    /**
     * Each mediator that includes an Appopen ad partner needs to implement showAppOpenAd()
     */
    public void showAppOpenAd() {

    }

    /**
     * Each mediator that includes a pre-roll partner needs to implement loadPreRollAd()
     */
    public void loadPreRollAd() {

    }

    public abstract void pause();

    public abstract void resume();

    public abstract void clear();

    /**
     * Each mediator that includes a pre-roll partner needs to implement showPreRollAd()
     *
     * @param viewGroup container the pre-roll ad is shown in
     */
    public void showPreRollAd(ViewGroup viewGroup) {

    }

    /**
     * Each mediator that includes a reward video ad partner needs to implement loadRewardedAd()
     */
    public void loadRewardedAd() {

    }

    /**
     * Each mediator that includes a reward video ad partner needs to implement showRewardedAd()
     */
    public void showRewardedAd() {

    }

    /**
     * Each mediator that includes a native ad partner needs to implement loadNativeAd()
     */
    public void loadNativeAd() {

    }

    public void nativePrefetch(Context context, List<Partner> networks) {

    }

    /**
     * Each mediator that includes a native ad partner needs to implement renderNativeAdView()
     */
    public View renderNativeAdView() {
        return null;
    }

    /**
     * Each mediator that includes a native ad partner needs to implement destroyNative()
     */
    public void destroyNative(){

    }

    public boolean isSkipButtonOverlayEnabled() {
        return true;
    }

    public void fireMediatorImpressionEvent() {

    }

    /**
     * @return true to enable concurrent ad requests to the network
     */
    public boolean isConcurrentRequestAllowed(String adType) {
        return false;
    }

    /**
     * Matching is by substring in the order shown, so a type containing both "banner" and "native"
     * is loaded as a banner. Types that match nothing do nothing.
     */
    public void loadAd() {
        if (mPartner.getType().contains("banner")) {
            showBannerAd();
        } else if (mPartner.getType().contains("interstitial")) {
            loadInterstitialAd();
        } else if (mPartner.getType().contains("preroll")) {
            loadPreRollAd();
        } else if (mPartner.getType().contains("rewardvideo")) {
            loadRewardedAd();
        } else if (mPartner.getType().contains("native")) {
            loadNativeAd();
        }

    }

    public MediationBannerListener mBannerListener;
    public MediationNativeAdListener nativeAdListener;
    public MediationInterstitialListener mInterstitialListener;
    public MediationPrerollVideoListener mPrerollVideoListener;
    public MediationRewardVideoListener mMediationRewardVideoListener;


    private LinkedList<Partner> relatedPartners = new LinkedList<Partner>();


    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public void addRelatedPartner(Partner partner) {
        relatedPartners.add(partner);
    }

    public String getAuctionId() {
        return auctionId;
    }

    public String getAuctionSecret() {
        return auctionSecret;
    }

    public void setAdUnitID(String mAdUnitID) {
        this.mAdUnitID = mAdUnitID;
    }

    public void setAuctionId(String auctionId) {
        this.auctionId = auctionId;
    }

    public void setAuctionSecret(String auctionSecret) {
        this.auctionSecret = auctionSecret;
    }

    public MediaController getMediaController() {
        return mediaController;
    }

    /**
     * Uses the context when it is an Activity, otherwise falls back to ElviZaAds.getActivity().
     */
    public Activity getActivity() {
        // find activity for the mediator
        if (mContext != null && mContext instanceof Activity) {
            return (Activity) mContext;
        }
        return ElviZaAds.getActivity();
    }

    public View getAdView() {
        return adView;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getNativeAdObject() {
        return nativeAdObject;
    }

    public LinkedList<Partner> getRelatedPartners() {
        return relatedPartners;
    }

    /**
     * @deprecated use getAdView()
     */
    @Deprecated
    public View getView() {
        return getAdView();
    }

    /**
     * Returns true if this mediator won the auction.
     */
    public boolean isAdReadyToShow() {
        return isWinner();
    }

    /**
     * Convenience method for subclasses to determine if banners
     * are supported with the SDK.
     *
     * @return true if the requested banner size is supported.
     */
    public boolean isBannerSupported() {
        // Only a 300x250 size counts as supported. mAdSize must be set first, or this throws.
        return (mAdSize.getWidth() == 300 && mAdSize.getHeight() == 250);
    }

    public boolean isGDPRReady() {
        return false;
    }

    public boolean isPrefetch() {
        return prefetch;
    }

    public boolean isTestModeEnabled() {
        return Chocolate.isTestModeEnabled();
    }

    /**
     * Returns placementUrl, the field set by setRewardAdCompleteUrl (buildRewardAdTrackingUrl fills
     * in a copy), not the rewardAdCompleteUrl field.
     */
    public String getRewardAdCompleteUrl() {
        return placementUrl;
    }

    public String getTrackerEndPoint() {
        return trackerEndPoint;
    }

    /**
     * Backed by viewUrl, set through setViewUrl.
     */
    public String getViewUrl() {
        return viewUrl;
    }

    /**
     * The base class reports failure with code 1 at once. Mediators that support app-open ads
     * override this.
     */
    public void loadAppOpenAd() {
        if (mInterstitialListener != null)
            mInterstitialListener.onInterstitialFailed(this, null, 1, null);
    }

    public int minSDKIntVersion() {
        return Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public boolean isHasAd() {
        return hasAd;
    }

    /**
     * Convenience method for subclasses to determine if Adaptive Banner ads
     * are supported with the SDK.
     * <p/>
     * overridden per mediator, otherwise false
     *
     * @return true if Adaptive Banner ads are supported
     */
    public boolean isAdaptiveBannerAd() {
        return false;
    }

    public boolean isWinner() {
        // Only the WON status counts as a win, and a null status is not one.
        return status != null && status == LVDOConstants.LVDOAdStatus.WON;
    }

    public void onPause() {
        pause();
    }

    public void onResume() {
        resume();
    }

    public void init(Context context, List<Partner> partners) {
    }

    public void registerReceiver(BroadcastReceiver rewardVideoEndListener, IntentFilter filter) {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(rewardVideoEndListener, filter);
    }

    /**
     * Saves the ad view to be reused later.
     *
     * @param view The ad/view to be saved for use.
     * @deprecated use setAdView(view)
     */
    @Deprecated
    public void saveView(View view) {
        setAdView(view);
    }

    /**
     * Tracks a no-fill. Responses slower than the limit (higher for prefetch)
     * are reported as not available after the auction.
     */
    public void sendNoFillTracker(Context context, Mediator mediator, Partner network, int responseTime) {
        // The slow-response cutoff is 35000 ms for prefetch and 6000 ms otherwise. For example,
        // 7000 ms counts as not available after the auction unless this is a prefetch.
        if (this.prefetch) {
            if (responseTime > LVDOConstants.AD_LOAD_TIMEOUT_MILLIS)
                TrackingHelper.trackPartnerEvent(context, mediator, network, responseTime, LVDOConstants.LVDOAdStatus.AD_NOT_AVAILABLE_AFTER_AUCTION.getStatusName());
            else
                TrackingHelper.trackPartnerEvent(context, mediator, network, responseTime, LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY.getStatusName());
        } else {
            if (responseTime > LVDOConstants.RESPONSE_TIMEOUT_MILLIS)
                TrackingHelper.trackPartnerEvent(context, mediator, network, responseTime, LVDOConstants.LVDOAdStatus.AD_NOT_AVAILABLE_AFTER_AUCTION.getStatusName());
            else
                TrackingHelper.trackPartnerEvent(context, mediator, network, responseTime, LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY.getStatusName());
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public void setAdSize(AdSize adSize) {
        this.mAdSize = adSize;
    }

    /**
     * Sets the ad view to be reused later.
     *
     * @param view The ad/view to be saved for use.
     */
    public void setAdView(View view) {
        adView = view;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setImpressionOrClickTrackingUrl(String impressionOrClickTrackingUrl) {
        this.impressionOrClickTrackingUrl = impressionOrClickTrackingUrl;
    }

    /**
     * Marks whether the ad call is a prefetch.
     */
    public void setPrefetch(boolean prefetch) {
        this.prefetch = prefetch;
    }

    @Override
    public String toString() {
        return "Mediator(" + MediatorUtils.getPartnerName(this) + ")" + "  " + "Priority: " +
                MediatorUtils.getPartnerPriority(this) + "  " + "Yield: " + MediatorUtils.getPartnerRank(this) +
                "  " + "Type: " + MediatorUtils.getPartnerType(this) + "  " + "Response Time: " + getResponseTime() +
                "  " + "hasAd ->" + hasAd + "  " + "isWinner -> " + isWinner() + "  " + "AuctionId: " + auctionId +
                "  " + "Status: " + status;
    }

    public void trackNonAuctionEvent(Context context, String lvdoAdId, String partnerId, String url) {
        TrackingHelper.trackEvent(context, lvdoAdId, partnerId, url);
    }

    public void unregisterReceiver(BroadcastReceiver rewardVideoEndListener) {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(rewardVideoEndListener);
    }

    public void setNativeAdObject(Object object) {
        this.nativeAdObject = object;
    }

    /**
     * Builds the impression or click tracking url for the given measure.
     */
    public String buildImpressionOrClickUrl(String impClickMeasure) {
        // Requires setImpressionOrClickTrackingUrl first, since a null template throws here.
        // Placeholders are replaced with raw, unencoded values.
        String impressionOrClickTrackingUrlMacroUpdated = impressionOrClickTrackingUrl;

        if (impressionOrClickTrackingUrlMacroUpdated.contains(PARTNER_ID_PLACEHOLDER)) {
            impressionOrClickTrackingUrlMacroUpdated = impressionOrClickTrackingUrlMacroUpdated.replace(PARTNER_ID_PLACEHOLDER, mPartner.getPartnerId());
        }
        if (impressionOrClickTrackingUrlMacroUpdated.contains(MEASURE_PLACEHOLDER)) {
            impressionOrClickTrackingUrlMacroUpdated = impressionOrClickTrackingUrlMacroUpdated.replace(MEASURE_PLACEHOLDER, impClickMeasure);
        }
        return impressionOrClickTrackingUrlMacroUpdated;
    }

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Requires both a tracking template and a status. Any STATUS or MEASURE placeholder is filled
     * from the status, and pri and v parameters are always appended with "&".
     */
    String buildAuctionUrl() {
        String buildAuctionUrlMacroUpdated = trackingUrlTemplate;

        if (buildAuctionUrlMacroUpdated.contains(PARTNER_ID_PLACEHOLDER)) {
            buildAuctionUrlMacroUpdated = buildAuctionUrlMacroUpdated.replace(PARTNER_ID_PLACEHOLDER, mPartner.getPartnerId());
        }
        if (buildAuctionUrlMacroUpdated.contains(STATUS_PLACEHOLDER)) {
            // Replacement runs in order, so text inserted by an earlier step that contains a later
            // placeholder word gets replaced again.
            buildAuctionUrlMacroUpdated = buildAuctionUrlMacroUpdated.replace(STATUS_PLACEHOLDER, status.getStatusCode());
        }
        if (buildAuctionUrlMacroUpdated.contains(MEASURE_PLACEHOLDER)) {
            buildAuctionUrlMacroUpdated = buildAuctionUrlMacroUpdated.replace(MEASURE_PLACEHOLDER, status.getStatusName());
        }
        if (buildAuctionUrlMacroUpdated.contains(RESPONSE_TIME_PLACEHOLDER)) {
            buildAuctionUrlMacroUpdated = buildAuctionUrlMacroUpdated.replace(RESPONSE_TIME_PLACEHOLDER, "" + responseTime);
        }
        if (buildAuctionUrlMacroUpdated.contains(YIELD_PLACEHOLDER)) {
            buildAuctionUrlMacroUpdated = buildAuctionUrlMacroUpdated.replace(YIELD_PLACEHOLDER, "" + mPartner.getYield());
        }

        String auction_response = getAuctionId() + "\t" + mPartner.getPartnerName() + "\t" + status.getStatusName() + "\t" + responseTime + "\t" + mPartner.getYield()
                + "\t" + mPartner.getPriority();
        ChocolateLogger.i("auc_res", auction_response);

        // The "&" assumes the template already has a query string.
        return buildAuctionUrlMacroUpdated + "&" + "pri" + "=" + mPartner.getPriority() + "&" + "v" + "=" + LVDOConstants.SDK_VERSION;
    }

    public LVDOConstants.LVDOAdStatus getStatus() {
        return status;
    }

    public void setViewUrl(String viewUrl) {
        this.viewUrl = viewUrl;
    }

    public String getHasAdResponseUrl() {
        return responseUrl;
    }

    public void setHasAdResponseUrl(String responseUrl) {
        this.responseUrl = responseUrl;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setRewardAdCompleteUrl(String rewardAdCompleteUrl) {
        this.placementUrl = rewardAdCompleteUrl;
    }

    public void setTrackerEndPoint(String trackerEndPoint) {
        this.trackerEndPoint = trackerEndPoint;
    }

    public void setTrackingUrlTemplate(String trackingUrl) {
        this.trackingUrlTemplate = trackingUrl;
    }

    public void setHasAd(boolean hasAd) {
        this.hasAd = hasAd;
    }

    /**
     * Works like buildAuctionUrl, but MEASURE comes from the caller. A status is still required
     * only when the template has a STATUS placeholder.
     */
    public String buildAuctionUrlWithMeasure(String measure) {

        String trackingUrlTemplateMacroUpdated = trackingUrlTemplate;

        if (trackingUrlTemplateMacroUpdated.contains(PARTNER_ID_PLACEHOLDER)) {
            trackingUrlTemplateMacroUpdated = trackingUrlTemplateMacroUpdated.replace(PARTNER_ID_PLACEHOLDER, mPartner.getPartnerId());
        }
        if (trackingUrlTemplateMacroUpdated.contains(STATUS_PLACEHOLDER)) {
            trackingUrlTemplateMacroUpdated = trackingUrlTemplateMacroUpdated.replace(STATUS_PLACEHOLDER, status.getStatusCode());
        }
        if (trackingUrlTemplateMacroUpdated.contains(MEASURE_PLACEHOLDER)) {
            trackingUrlTemplateMacroUpdated = trackingUrlTemplateMacroUpdated.replace(MEASURE_PLACEHOLDER, measure);
        }
        if (trackingUrlTemplateMacroUpdated.contains(RESPONSE_TIME_PLACEHOLDER)) {
            trackingUrlTemplateMacroUpdated = trackingUrlTemplateMacroUpdated.replace(RESPONSE_TIME_PLACEHOLDER, "" + responseTime);
        }
        if (trackingUrlTemplateMacroUpdated.contains(YIELD_PLACEHOLDER)) {
            trackingUrlTemplateMacroUpdated = trackingUrlTemplateMacroUpdated.replace(YIELD_PLACEHOLDER, "" + mPartner.getYield());
        }
        String auction_response = getAuctionId() + "\t" + mPartner.getPartnerName() + "\t" + measure + "\t" + responseTime + "\t" + mPartner.getYield() + "\t" + mPartner.getPriority();
        ChocolateLogger.i("auc_res", auction_response);
        return trackingUrlTemplateMacroUpdated + "&" + "pri" + "=" + mPartner.getPriority() + "&" + "v" + "=" + LVDOConstants.SDK_VERSION;
    }

    public void setBannerListener(MediationBannerListener bannerListener) {
        this.mBannerListener = bannerListener;
    }

    public void setNativeAdListener(MediationNativeAdListener nativeAdListener) {
        this.nativeAdListener = nativeAdListener;
    }

    public void setInterstitialListener(MediationInterstitialListener interstitialListener) {
        this.mInterstitialListener = interstitialListener;
    }

    public void setPrerollVideoListener(MediationPrerollVideoListener prerollVideoListener) {
        this.mPrerollVideoListener = prerollVideoListener;
    }

    public void setRewardVideoListener(MediationRewardVideoListener rewardVideoListener) {
        this.mMediationRewardVideoListener = rewardVideoListener;
    }

    public void setLvdoAdRequest(Object adRequest) {
        this.mLvdoAdRequest = (AdRequest) adRequest;
    }

    public void setStatus(LVDOConstants.LVDOAdStatus status) {
        this.status = status;
    }

    /**
     * Builds the reward ad completion tracking url, filling in its placeholders.
     */
    public String buildRewardAdTrackingUrl(String prefixOfSHA256, String userId, String name, String amount, String secretSalt_4,
                                           boolean rewardAdSecretEnabled) {
        // filled in a copy, so the template stays for the next reward
        String placementUrl = this.placementUrl;
        if (TextUtils.isEmpty(placementUrl)) {
            ChocolateLogger.w(TAG, "getRewardAdTrackingUrl failed. uuuuu. mRewardAdCompleteUrl is empty.");
            return "";
        }

        if (placementUrl.contains(PARTNER_ID_PLACEHOLDER)) {
            placementUrl = placementUrl.replace(PARTNER_ID_PLACEHOLDER, mPartner.getPartnerId());
        }

        if (placementUrl.contains(USER_ID_PLACEHOLDER)) {
            placementUrl = placementUrl.replace(USER_ID_PLACEHOLDER, encodeUrlParam(userId));
        }

        if (placementUrl.contains(NAME_PLACEHOLDER)) {
            placementUrl = placementUrl.replace(NAME_PLACEHOLDER, encodeUrlParam(name));
        }

        if (placementUrl.contains(AMOUNT_PLACEHOLDER)) {
            placementUrl = placementUrl.replace(AMOUNT_PLACEHOLDER, encodeUrlParam(amount));
        }

        // The same timestamp goes into both the url and the digest, so the receiver can recompute
        // the digest.
        long timestamp = System.currentTimeMillis();
        if (placementUrl.contains(TIMESTAMP_PLACEHOLDER)) {
            placementUrl = placementUrl.replace(TIMESTAMP_PLACEHOLDER, timestamp + "");
        }

        // The DIGEST placeholder is filled only when enabled. Otherwise it stays in the url as
        // literal text.
        if (placementUrl.contains(DIGEST_PLACEHOLDER) && rewardAdSecretEnabled) {

            // value = prefix + key_4 + user_id + amount + name + timestamp

            StringBuilder digestValue = new StringBuilder();
            // The order is prefix, salt, userId, amount, name, timestamp, and it must match the
            // verifier. Null parts are appended as the text "null", and the unencoded values are
            // used.
            digestValue.append(prefixOfSHA256).append(secretSalt_4).append(userId).append(amount).append(name).append(timestamp);

            // the digest input holds the secret salt, so it is not logged
            ChocolateLogger.i(TAG, "getRewardAdTrackingUrl uuuuu. computing digest");

            String digest = "";

            try {
                // The hash is applied twice. If it fails, the placeholder is replaced with an
                // empty string.
                digest = LVDOAdUtil.sha256Hex(LVDOAdUtil.sha256Hex(digestValue.toString()));
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "getSHA256 failed. uuuuu.", e);
            }

            placementUrl = placementUrl.replace(DIGEST_PLACEHOLDER, digest);
        }

        return placementUrl;
    }

    /**
     * Returns an empty string for null or empty input. If encoding fails, the raw value is
     * returned.
     */
    private String encodeUrlParam(String param) {
        try {
            if (param != null && !param.isEmpty()) {
                param = URLEncoder.encode(param, "UTF-8");
            } else {
                param = "";
            }
        } catch (Exception e) {

        }
        return param;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public void setMediaController(MediaController controller) {
        this.mediaController = controller;
    }

    /**
     * Comparator for the mediation order: by configured order (partners without one last), then
     * by yield and ad network id, both descending.
     */
    public static final Comparator<Partner> partnerComparator = new Comparator<Partner>() {

        @Override
        public int compare(Partner first, Partner second) {

            if ((first.getOrder() != 0) && (second.getOrder() != 0)) {
                if (first.getOrder() < second.getOrder()) {
                    return -1;
                } else if (first.getOrder() > second.getOrder()) {
                    return 1;
                }
            } else if (first.getOrder() != second.getOrder()) {
                // a partner with no configured order (0) comes after those with one
                return first.getOrder() == 0 ? 1 : -1;
            }

            if (first.getYield() > second.getYield()) {
                return -1;
            }
            if (first.getYield() < second.getYield()) {
                return 1;
            }
            if (first.getAdNetworkId() > second.getAdNetworkId()) {
                return -1;
            }
            if (first.getAdNetworkId() < second.getAdNetworkId()) {
                return 1;
            }
            return 0;
        }
    };

    public void setStarted(boolean started) {
        this.isStarted = started;
    }
}
