/*
 * Runs the ad SDK's one-time startup and keeps the per-device counters that ad serving reads
 * later. Startup goes from init through the GDPR status check, then to initPostGdpr, which
 * downloads the init config on a background thread. parseInitConfig turns that config into partner
 * lists grouped by partner name. initMediators then starts each partner, registers a screen-on
 * receiver and prefetches rewarded or interstitial ads. A single shared instance holds the init
 * state, the retry count, the callback and the AdRequest. The static helpers keep custom segment
 * properties, session counts, A/B test payloads and frequency-cap and pacing counters in the
 * default SharedPreferences.
 */
package com.elviza.android.ads;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * INTERNAL COMPONENT
 *
 */

class ChocolateInternal
{
    private static final String TAG = "ChocolateInternal";

    /**
     * How long a single init attempt may take before it is
     * considered failed.
     */
    private static final long INIT_TIMEOUT_MS = 12000L;    // 12 seconds in ms

    public static boolean isSdkActive = false;
    public static boolean isReady     = false;
    public static boolean testAdsEnabled = false;
    public static boolean legacyTestAdsEnabled = false;
    /**
     * Moves from not_initialized to initializing in initPostGdpr, and to initialized only in
     * initMediators. It becomes failed on too many retries, on a timeout or on an unexpected
     * error, and getState can also mark a stale attempt as failed.
     */
    private InitState state           = InitState.not_initialized;
    /**
     * Replaced as a whole by the map that parseInitConfig returns once a config download succeeds.
     */
    private Map<String, List<Partner>> partners = new HashMap<>(60);
    
    /**
     * Counts IOException failures in a row; it is reset to 0 after a successful parse and when the
     * retry limit is reached.
     */
    private int retryCount;
    /**
     * Set each time a network attempt starts; both getState and requestInitConfig measure
     * INIT_TIMEOUT_MS from this value.
     */
    private long initStartTime;

    /**
     *  Application Object Information required for Ads Serving.
     */
    public static String appSiteDetail;
    /**
     * The AppSiteDetail fields below are filled by parseInitConfig and set to null when the config
     * has the key missing, empty or holding the text "null".
     */
    public static String appStoreUrl;
    public static String category;
    public static String publisherDomain;
    public static String requester;
    public static String appDomain;
    public static String appName;
    /**
     * Overwritten asynchronously by parseInitConfig, but only when the config reports country US
     * and state CA.
     */
    public static String uspPrivacyString = "1---";

    /**
     * Kept across calls: init and initPostGdpr replace it only with a non-null callback, so a
     * later call without a callback still reports to the earlier one.
     */
    private InitCallback callback;

    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static ChocolateInternal instance = new ChocolateInternal();


    public static ChocolateInternal getInstance()
    {
        return instance;
    }

    private ChocolateInternal()
    {
    }

    /**
     * Used for the prefetches after init; getOrCreateAdRequest falls back to a fresh AdRequest
     * without storing it.
     */
    private AdRequest adRequest;

    public void init(Context context, String customApiKey, AdRequest adRequest, InitCallback callback)
    {
        // Chocolate is initialized before anything else because later steps, such as the tablet
        // check in setAdUnitTypeAdSize, read Chocolate.getApplicationContext().
        Chocolate.initialize(context);
        ChocolateLogger.d(TAG, "init() app version code: " + LVDOAdUtil.getAppVersionCode());

        if (callback != null)
        {
            this.callback = callback;
        }

        // The key is saved only when it is non-empty; initPostGdpr saves whatever key it receives,
        // even an empty one.
        if ( !TextUtils.isEmpty(customApiKey) )
        {
            LVDOAdUtil.saveApiKey(context, customApiKey);
        }
        this.adRequest = adRequest != null ? adRequest : this.adRequest;

        // An AppOpenManager is built with the application context on every init call; any
        // Throwable is only logged, so init goes on without it.
        try { new AppOpenManager((Application)context.getApplicationContext()); }
        catch (Throwable t) { ChocolateLogger.e(TAG, "AppOpenManager error", t); }

        GDPRUtil.refreshGdprStatus(context, new GDPRUtil.GDPRStatusListener() {
            @Override
            public void onGDPRStatus(int statusCode) {
                // A non-zero GDPR status stops init silently: the state goes back to
                // not_initialized and the callback is never told.
                if (statusCode != 0) {
                    state = InitState.not_initialized;
                } else {
                    // Passes the original callback argument, which may be null; initPostGdpr then
                    // keeps the callback stored in the field.
                    initInternal(ChocolateInternal.this, context, customApiKey, adRequest, callback);
                }
            }
        });

    }

    public void fetchApiKeyAndInit(final Context context)
    {
        // Makes sure an AdRequest exists before the asynchronous key lookup, so the later
        // prefetches have one to use.
        adRequest = adRequest != null ? adRequest : new AdRequest(context);
        LVDOAdUtil.fetchApiKey(context, new LVDOAdUtil.ApiKeyCallback()
        {
            @Override
            public void onApiKeyNotFound()
            {
                ChocolateLogger.w(TAG, "onApiKeyNotFound");
            }

            @Override
            public void onFoundApiKey(String customApiKey)
            {
                // Skips the GDPR check that init performs and passes a null callback, so any
                // callback stored earlier gets the result.
                initInternal(ChocolateInternal.this, context, customApiKey, adRequest, null);
            }
        });
    }

    /**
     * A static entry point to initPostGdpr, which the anonymous listeners and the retry path in
     * the worker thread call with the instance passed in.
     */
    public static void initInternal(ChocolateInternal self, Context context, String customApiKey, AdRequest adRequest, InitCallback callback)
    {
        self.initPostGdpr(context, customApiKey, adRequest, callback);
    }

    private void initPostGdpr(final Context context, final String customApiKey, final AdRequest adRequest, final InitCallback callback)
    {
        ChocolateLogger.d(TAG, "initPostGDPR");
        Chocolate.initialize(context);

        if (callback != null)
        {
            this.callback = callback;
        }

        LVDOAdUtil.saveApiKey(context, customApiKey);

        this.adRequest = adRequest != null ? adRequest : this.adRequest;

        // The retry limit is checked before the initializing guard. Trace: the first attempt
        // throws IOException, so retryCount becomes 1 and the request runs again. The second
        // attempt fails as well, so retryCount becomes 2, and this branch reports failure and
        // resets the count to 0. The download is therefore tried at most twice per init.
        if (retryCount >= 2) {
            retryCount = 0;
            state = InitState.failed;
            if (this.callback != null) {
                this.callback.onError("init failed. please try again.");
            }
            return;
        }

        // A second init while a download is running is dropped, and its callback argument has
        // already replaced the stored one above.
        if (state == InitState.initializing) {
            ChocolateLogger.w(TAG, "init alreadying initializing: " + customApiKey);
            return;
        }
        initStartTime = System.currentTimeMillis();
        state = InitState.initializing;

        // The download runs on a new plain thread, and a retry calls initPostGdpr again from that
        // same thread, which starts another thread.
        new Thread() {

            @Override
            public void run() {
                try {
                    ChocolateLogger.d(TAG, "getInitConfig() retryCount: " + retryCount);
                    requestInitConfig(context, customApiKey);
                } catch( IOException e) {
                    retryCount++;
                    // The state is set back to not_initialized before the retry call; without
                    // this, the initializing guard in initPostGdpr would reject the retry.
                    state = InitState.not_initialized;
                    initInternal(ChocolateInternal.this, context, customApiKey, adRequest, getCallback());
                } catch (Throwable e) {
                    ChocolateLogger.e(TAG, "Chocolate.init() failed", e);
                    state = InitState.failed;
                    // Errors other than IOException are reported to the callback on the UI thread,
                    // with no retry.
                    LVDOAdUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getCallback() != null) {
                                getCallback().onError("init failed. please try again.");
                            }
                        }
                    });
                }
            }

        }.start();
    }
    
    public enum InitState {
        not_initialized, initializing, initialized, failed
    }

    /**
     * Get the current init state.
     *
     * @return a valid IniState enum
     * The initState will transition to "failed" if
     * this function is called after the INIT_TIMEOUT_MS timeout
     */
    public InitState getState() {
        // The initializing to failed change happens only when this getter is called. Example: an
        // attempt started 13000 ms ago and still initializing is reported as failed, since 13000
        // is more than 12000. requestInitConfig checks the same limit after its fetch, so a late
        // response is discarded.
        long elapsed = System.currentTimeMillis() - this.initStartTime;
        if (elapsed > INIT_TIMEOUT_MS && state == InitState.initializing) {
            state = InitState.failed;
        }

        return state;
    }

    public boolean isInitialized()
    {
        return state == InitState.initialized;
    }

    public boolean isInitializing()
    {
        return state == InitState.initializing;
    }

    /**
     * The URL is the fixed host path followed by the API key and then the SDK version.
     */
    public static String buildInitConfigUrl(String requestedApiKey)
    {
        return "https://init.ads.example/adrerver/ssp/getinitconfig/" + requestedApiKey + "/" + LVDOConstants.SDK_VERSION;
    }

    private void requestInitConfig(Context context, String customApiKey) throws Exception
    {
        String initConfigUrl = buildInitConfigUrl(customApiKey);

        // Any IOException thrown while fetching ends up in initPostGdpr's catch and starts a
        // retry.
        CachedHttpMessage cachedHttpMessage = new CachedHttpMessage(context, customApiKey, initConfigUrl);
        String jsonStr = cachedHttpMessage.getString();

        long elapsed = System.currentTimeMillis() - initStartTime;
        // A response that arrives after the timeout is dropped: partners and retryCount stay as
        // they were, and the callback is told about the failure on this background thread.
        if (elapsed > INIT_TIMEOUT_MS)
        {
            ChocolateLogger.e(TAG, "Chocolate.init() timed out: " + elapsed);
            state = InitState.failed;
            if (callback != null) {
                callback.onError("init failed. please try again.");
            }
            return;
        }

        // A parse error other than IOException reaches the Throwable branch in initPostGdpr and
        // marks init as failed.
        partners = parseInitConfig(context, jsonStr);
        retryCount = 0;

        initMediators(context, partners);
    }

    public Map<String, List<Partner>> getPartners()
    {
        return partners;
    }

    public static Map<String, List<Partner>> parseInitConfig(Context context, String jsonStr) throws Exception
    {
        // A body that is not valid JSON throws here, before any state is touched.
        JSONObject json = new JSONObject(jsonStr);

        try
        {
            if (json.has("StateCode") && json.has("CountryCode"))
            {
                String countryCode = json.getString("CountryCode").toUpperCase();
                String stateCode = json.getString("StateCode").toUpperCase();
                // The country and state codes are upper-cased first, so "us" and "ca" also match;
                // the stored IAB string is read from the default preferences on a worker thread,
                // with "1NNN" when none is stored.
                if (countryCode.equals("US") && stateCode.equals("CA")) {
                    LVDOAdUtil.runOnWorkerThread(new Runnable() {
                        @Override
                        public void run() {
                            uspPrivacyString = PreferenceManager.getDefaultSharedPreferences(Chocolate.getApplicationContext())
                                    .getString("IABUSPrivacy_String", "1NNN");
                        }
                    });
                }
            }

            // read in the AppSiteDetail which now exists in the payload.
            if (json.has("AppSiteDetail"))
            {
                JSONObject appSiteDetail = json.getJSONObject("AppSiteDetail");

                appDomain = getOptionalString(appSiteDetail, "AppDomain");
                appName = getOptionalString(appSiteDetail, "AppName");
                ChocolateInternal.appSiteDetail = getOptionalString(appSiteDetail, "AppSiteDetail");
                appStoreUrl = getOptionalString(appSiteDetail, "AppStoreUrl");
                category = getOptionalString(appSiteDetail, "Category");
                publisherDomain = getOptionalString(appSiteDetail, "PublisherDomain");
                requester = getOptionalString(appSiteDetail, "Requester");
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "parseInitConfig: " + e);
        }

        // CountryFilter reads the whole config here; initMediators later asks it whether each
        // partner name is supported on this device.
        CountryFilter.ingestPartners(context, json);

        Map<String, List<Partner>> partners = new HashMap<>();
        // Every top-level key is tried as a partner. Values that are not objects throw inside the
        // try and are logged, and objects without partner_name are skipped. keys.next() is called
        // inside the try, so one bad entry still moves the loop forward.
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            try
            {
                String key = keys.next();
                JSONObject partnerJSONObject = json.getJSONObject(key);
   if (!partnerJSONObject.has("partner_name"))
                {
                    continue;
                }

                // The SDK's own CHOCOLATE partner entry is never turned into a Partner.
                if (partnerJSONObject.getString("partner_name").equals(LVDOConstants.PARTNER.CHOCOLATE.toString()))
                {
                    continue;
                }

                // In LIMITED_MEDIATION test mode only GOOGLE and GOOGLEADMOB partners are kept;
                // all others are skipped.
                if (ElviZaAds.automatedTestMode == ElviZaAds.AutomatedTestMode.LIMITED_MEDIATION)
                {
                    if (partnerJSONObject.getString("partner_name").equals(LVDOConstants.PARTNER.GOOGLE.toString()) ||
                            partnerJSONObject.getString("partner_name").equals(LVDOConstants.PARTNER.GOOGLEADMOB.toString()))
                    {
                        // include (won't skip!)
                        ChocolateLogger.w(TAG, "AutomatedTestMode is LIMITED_MEDIATION. KEEP: " + partnerJSONObject.getString("partner_name"));
                    }
                    else
                    {
                        // skip
                        ChocolateLogger.w(TAG, "AutomatedTestMode is LIMITED_MEDIATION. SKIP: " + partnerJSONObject.getString("partner_name"));
                        continue;
                    }
                }

                Partner partner = PartnerUtil.parsePartner(partnerJSONObject);

                // ad_format must have the form "type|WxH"; if it doesn't, setAdUnitTypeAdSize
                // throws and this entry is dropped by the catch below.
                String adsFormat = partnerJSONObject.getString("ad_format");
                setAdUnitTypeAdSize(partner, adsFormat);

                // Entries are grouped by partner name, so several ad units of one partner end up
                // in one list. initMediators uses the first item of that list to create the
                // Mediator.
                if (partners.containsKey(partner.getPartnerName()))
                {
                    partners.get(partner.getPartnerName()).add(partner);
                }
                else
                {
                    List<Partner> list = new ArrayList<>(64);
                    list.add(partner);
                    partners.put(partner.getPartnerName(), list);
                }
            }
            catch (Exception e)
            {
                ChocolateLogger.e(TAG, "parseInitConfig: ", e);
            }
        }

        return partners;
    }

    private static String getOptionalString(JSONObject jsonObject, String key)
    {
        if (jsonObject == null || key == null)
        {
            return null;
        }

        // Returns null for a null object or key, a missing key, an empty value, or any case and
        // padding of the text "null". Example: " NULL " gives null, while " abc " is returned as
        // is, untrimmed.
        String jsonString = jsonObject.optString(key, null);
        if (!TextUtils.isEmpty(jsonString))
        {
            return jsonString.trim().toLowerCase().equals("null") ? null : jsonString;
        }

        return null;
    }

    /**
     * Given a partner (Mediator), call its init method.
     */
    private void initMediators(Context context, Map<String, List<Partner>> partners)
    {
        // An empty partner map still counts as initialized and the callback is told, but no
        // prefetch happens.
        if (partners.size() == 0)
        {
            // An empty partner map still counts as success: the state becomes initialized and the
            // callback is told. The init timestamp is not saved, the receiver is not registered
            // and nothing is prefetched.
            ChocolateLogger.w(TAG, "No partners to initialize, but that's ok.");
            state = InitState.initialized;
            if (callback != null)
            {
                callback.onSuccess();
            }
            return;
        }

        Iterator<String> iterator = partners.keySet().iterator();
        while (iterator.hasNext())
        {
            String partnerName = iterator.next();
            List<Partner> list = partners.get(partnerName);
            if (list == null || list.size() <= 0) {
                continue;
            }

            // A partner is skipped if its list is empty, if CountryFilter rejects it for this
            // device, or if the factory returns no Mediator. None of these counts as a failure.
            if (!CountryFilter.isCountrySupportedByDevice(context, partnerName))
            {
                ChocolateLogger.i(TAG, "init.  country not supported for: " + partnerName);
                continue;
            }

            Mediator mediator = MediationPartnerFactoryUtil.createMediator(list.get(0), context);
            if (mediator == null)
            {
                continue;
            }

            // Init
            try {
                // A failing mediator init is only logged, so one bad partner doesn't stop the
                // others or the success callback.
                mediator.init(context, list);
            } catch (Throwable t) {
                ChocolateLogger.e(TAG, "mediator.init failed: " + MediatorUtils.getPartnerName(mediator), t);
            }
        }

        // we reached the end. success!
        markSuccessTimestamp(context);
        state = InitState.initialized;

        if (callback != null)
        {
            callback.onSuccess();
        }

        // The flag is static and set before registering, so the screen-on receiver is registered
        // at most once per process, even if the registration throws.
        if (!receiverRegistered) {
            receiverRegistered = true;
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                context.getApplicationContext().registerReceiver(new ScreenStateReceiver(), filter);

            } catch (Throwable t) {
                ChocolateLogger.e(TAG, "failed to register receiver: ", t);
            }
        }

        // When both rewarded and interstitial units exist, the interstitial prefetch sits in the
        // rewarded listener's noOp override. It therefore starts only when InternalRewardedAd
        // calls noOp, and the two prefetches don't run together.
        if (hasAdUnitType(partners, "rewardvideo") && hasAdUnitType(partners, "interstitial"))
        {
            // special case. let's prefetch an ad for rewardedAd
            InternalRewardedAd.prefetchAd(context, getOrCreateAdRequest(context), null, new LVDORewardedAdListenerImpl() {
                @Override
                public void noOp()
                {
                    // then once done, separately load an interstitial
                    InternalInterstitialAd.prefetch(context, getAdRequestFor(ChocolateInternal.this, context), null);
                }
            });
        }
        else if (hasAdUnitType(partners, "rewardvideo"))
        {
            InternalRewardedAd.prefetchAd(context, getOrCreateAdRequest(context), null, new LVDORewardedAdListenerImpl());
        }
        else if (hasAdUnitType(partners, "interstitial"))
        {
            InternalInterstitialAd.prefetch(context, getOrCreateAdRequest(context), null);
        }
    }

    /**
     * Checks by substring: a partner whose type is "rewardvideo" matches "rewardvideo", and so
     * does any longer type that contains it. Any Throwable is logged and counted as "not found".
     */
    private static boolean hasAdUnitType(Map<String, List<Partner>> partners, String adUnitType)
    {
        try
        {
            for (String partnerName : partners.keySet())
            {
                List<Partner> partnerList = partners.get(partnerName);
                if (partnerList != null)
                {
                    for (Partner p : partnerList)
                    {
                        if (p.getType().contains(adUnitType))
                        {
                            // we have this ad unit type!
                            return true;
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            ChocolateLogger.e(TAG, "hasAdUnitType: " + t);
        }

        return false;
    }


    private static boolean receiverRegistered = false;

    private static void setAdUnitTypeAdSize(Partner partner, String adsFormat)
    {
        // Example: "banner|320x50" gives type "banner" and size 320x50, and on a tablet the size
        // becomes 728x90. "video|0x0" sets the type but no implied size. A size part without two
        // numbers around an "x", such as "320x", also leaves the size unset.
        String[] adFormatAdSize = adsFormat.split("\\|");
        partner.setType(adFormatAdSize[0].trim());

        // Parse Partner size provided by the server
        String[] adSize = adFormatAdSize[1].split("x");
        if (adSize.length > 1)
        {
            int w = Integer.parseInt(adSize[0]);
            int h = Integer.parseInt(adSize[1]);

            // A zero width or height means the size is not locked, so no implied size is set.
            if (w != 0 && h != 0)   // special case where we don't lock the size.
            {
                // banner check for tablet:
                if (w == 320 && h == 50 && LVDOAdUtil.isTablet(Chocolate.getApplicationContext()))
                {
                    w = 728;
                    h = 90;
                }

                partner.setImpliedSize(new AdSize(w, h));
            }
        }

        ChocolateLogger.i(TAG, "setAdUnitTypeAdSize. partnerName: " + 
            partner.getPartnerName() + " adUnitType: " + partner.getType() + " Size: " + partner.getImpliedSize());
    }

    /**
     * All custom segment properties live as one JSON object string under a single preference key.
     * Each method below reads it whole, changes it and writes it back whole.
     */
    public static String getCustomSegmentProperty(Context appContext, String key)
    {
        try
        {
            String keyStore = PreferenceManager.getDefaultSharedPreferences(appContext).getString(KEY_CUSTOM_SEGMENT_PROPS, null);
            if (keyStore == null)
            {
                return null;
            }

            return new JSONObject(keyStore).optString(key, null);
        }
        catch (Exception e)
        {
            ChocolateLogger.e(TAG, "getCustomSegmentProperty() failed", e);
        }

        return null;
    }

    public static void setCustomSegmentProperty(Context appContext, String key, String value)
    {
        try
        {
            if (TextUtils.isEmpty(key)) {
                return;
            }

            JSONObject jsonObject;
            String keyStore = PreferenceManager.getDefaultSharedPreferences(appContext).getString(KEY_CUSTOM_SEGMENT_PROPS, null);
            if (keyStore != null)
            {
                jsonObject = new JSONObject(keyStore);
            }
            else
            {
                jsonObject = new JSONObject();
            }

            // A null value removes a key that exists. Any other value, including a null for a key
            // that is absent, goes through JSONObject.put.
            if (jsonObject.has(key) && value == null) {
                jsonObject.remove(key);
            } else {
                jsonObject.put(key, value);
            }

            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                    .putString(KEY_CUSTOM_SEGMENT_PROPS, jsonObject.toString()).apply();
        }
        catch (Exception e)
        {
            ChocolateLogger.e(TAG, "setCustomSegmentProperty() failed", e);
        }
    }

    /**
     * Removes one key and writes the object back; when nothing is stored yet, this writes an empty
     * JSON object.
     */
    public static void deleteCustomSegmentProperty(Context appContext, String key)
    {
        try
        {
            if (TextUtils.isEmpty(key)) {
                return;
            }

            JSONObject jsonObject;
            String keyStore = PreferenceManager.getDefaultSharedPreferences(appContext).getString(KEY_CUSTOM_SEGMENT_PROPS, null);
            if (keyStore != null)
            {
                jsonObject = new JSONObject(keyStore);
            }
            else
            {
                jsonObject = new JSONObject();
            }

            // now delete
            if (jsonObject.has(key))
            {
                jsonObject.remove(key);
            }

            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                    .putString(KEY_CUSTOM_SEGMENT_PROPS, jsonObject.toString()).apply();
        }
        catch (Exception e)
        {
            ChocolateLogger.e(TAG, "deleteCustomSegmentProperty() failed", e);
        }
    }

    public static void deleteAllCustomSegmentProperties(Context appContext)
    {
        try
        {
            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                    .remove(KEY_CUSTOM_SEGMENT_PROPS).apply();
        }
        catch (Exception e)
        {
            ChocolateLogger.e(TAG, "deleteAllCustomSegmentProperties() failed", e);
        }
    }

    public static JSONObject getAllCustomSegmentProperties(Context appContext)
    {
        try
        {
            // Returns null both when nothing is stored and when the stored string fails to parse.
            String keyStore = PreferenceManager.getDefaultSharedPreferences(appContext).getString(KEY_CUSTOM_SEGMENT_PROPS, null);
            if (keyStore != null)
            {
                return new JSONObject(keyStore);
            }
        }
        catch (Exception e)
        {
            ChocolateLogger.e(TAG, "getAllCustomSegmentProperties() failed", e);
        }

        return null;
    }

    // -----

    public static int getSessionCount(Context appContext)
    {
        try
        {
            // Defaults to 1 when nothing is stored, matching the count of 1 that incrementSession
            // writes on its first call.
            return PreferenceManager.getDefaultSharedPreferences(appContext).getInt(KEY_SESSION_COUNT, 1);
        }
        catch (Exception e)
        {
            ChocolateLogger.e(TAG, "incrementSession() failed", e);
        }

        return 1;
    }

    public static void incrementSession(Context appContext)
    {
        try
        {
            // A new session is counted only when more than SESSION_GAP_MS has passed since the
            // last counted one, and only a counted session moves the timestamp. Example: with a
            // session counted at minute 0, calls at minutes 20 and 29 change nothing, and a call
            // at minute 31 raises the count. The first call ever sees a last time of 0, so it
            // always counts and stores 1.
            long lastSess = PreferenceManager.getDefaultSharedPreferences(appContext).getLong(KEY_LAST_SESSION, 0);
            long ago = System.currentTimeMillis() - lastSess;
            if (ago > SESSION_GAP_MS)
            {
                int sessionCount = PreferenceManager.getDefaultSharedPreferences(appContext).getInt(KEY_SESSION_COUNT, 0);
                PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                        .putInt(KEY_SESSION_COUNT, sessionCount + 1)
                        .putLong(KEY_LAST_SESSION, System.currentTimeMillis())
                        .apply();
            }
        }
        catch (Exception e)
        {
            ChocolateLogger.e(TAG, "incrementSession() failed", e);
        }
    }

    public static JSONObject getABTest(Context appContext, String adUnitId)
    {
        try
        {
            // Each ad unit has its own preference key: the prefix followed by the ad unit id.
            String keyStore = PreferenceManager.getDefaultSharedPreferences(appContext).getString(KEY_AB_TEST_PREFIX + adUnitId, null);
            if (keyStore == null)
            {
                return null;
            }

            return new JSONObject(keyStore);
        }
        catch (Exception e)
        {
            ChocolateLogger.e(TAG, "getABTest() failed", e);
        }

        return null;
    }

    public static void setABTest(Context appContext, String adUnitId, JSONObject testsJson)
    {
        if (testsJson != null)
        {
            try
            {
                // A payload whose action is "clear" deletes the stored test; any other payload is
                // stored whole, replacing the previous one. A null payload is ignored.
                String action = testsJson.optString("action", "");
                if (action.equals("clear"))
                {
                    PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                            .remove(KEY_AB_TEST_PREFIX + adUnitId).apply();
                }
                else
                {
                    PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                            .putString(KEY_AB_TEST_PREFIX + adUnitId, testsJson.toString())
                            .apply();
                }
            }
            catch (Exception e)
            {
                ChocolateLogger.e(TAG, "setABTest() failed", e);
            }
        }
    }

    private void markSuccessTimestamp(Context appContext)
    {
        try
        {
            // Saved only after the mediator loop ends, not when init succeeds with an empty
            // partner map.
            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                    .putLong(KEY_INIT_TIMESTAMP, System.currentTimeMillis()).apply();
        }
        catch (Exception e)
        {
            ChocolateLogger.e(TAG, "markSuccessTimestamp() failed", e);
        }
    }

    private static final String KEY_INIT_TIMESTAMP = "com.vdopia.ads.lw.INIT_TIMESTAMP";
    private static final String KEY_CUSTOM_SEGMENT_PROPS = "com.vdopia.ads.lw.CUSTOM_SEGMENT_PROPS";
    private static final String KEY_SESSION_COUNT = "com.vdopia.ads.lw.SESSION_COUNT";
    private static final String KEY_LAST_SESSION = "com.vdopia.ads.lw.LAST_SESSION";
    private static final String KEY_AB_TEST_PREFIX = "com.vdopia.ads.lw.AB_TEST_";
    private static final long SESSION_GAP_MS = 1800000L;  // 30 min

    public static LVDOConstants.LVDOAdStatus shouldSkipAd(Context appContext, String key, MediationResponse.CapInterval capInterval, int capLimit, int pacingMin, boolean globalAdControlOn)
    {
        // Returns null when the ad may be shown, or a blocking status otherwise. Ad control being
        // off is checked first, then the frequency cap, then pacing.
        if (!globalAdControlOn)
        {
            return LVDOConstants.LVDOAdStatus.BLKED_AD_CONTROL;
        }

        try
        {
            // The cap only blocks inside a live window. Example: with an hour interval and
            // capLimit 3, a window started 10 minutes ago with 3 recorded impressions gives
            // BLKED_CAP. If the window started 70 minutes ago, the cap check passes, and
            // recordImpression starts a new window at the next impression.
            if (capInterval != null && capLimit > 0)
            {
                long duration = (capInterval == MediationResponse.CapInterval.hour) ? hourMillis : dayMillis;
                String kStart = key + SUFFIX_START_TS;
                String kCount = key + SUFFIX_IMPR_COUNT;
                long startTs = PreferenceManager.getDefaultSharedPreferences(appContext).getLong(kStart, 0);
                int imprCount = 0;
                if (startTs > 0 && System.currentTimeMillis() - startTs < duration)
                {
                    // we are still in a cap interval. check count
                    imprCount = PreferenceManager.getDefaultSharedPreferences(appContext).getInt(kCount, 0);
                    if (imprCount >= capLimit)
                    {
                        // skip
                        return LVDOConstants.LVDOAdStatus.BLKED_CAP;
                    }
                }
            }

            if (pacingMin > 0)
            {
                String kLast = key + SUFFIX_LAST_TS;
                long lastTs = PreferenceManager.getDefaultSharedPreferences(appContext).getLong(kLast, 0);
                // Example: pacingMin 2 gives 120000 ms, so an ad 90 seconds after the last
                // recorded impression gives BLKED_PACING. A key with no last time stored reads 0
                // and always passes.
                long pacingMs = pacingMin * 1000 * 60L;
                if (System.currentTimeMillis() - lastTs < pacingMs)
                {
                    // must skip
                    return LVDOConstants.LVDOAdStatus.BLKED_PACING;
                }
            }
        }
        catch (Throwable t)
        {
            ChocolateLogger.e(TAG, "shouldSkipAd() failed", t);
        }

        // Any error while reading the counters is logged and treated as "don't skip".
        return null;
    }

    /**
     * Keeps the counters that shouldSkipAd reads, and should be called once per shown impression
     * with the same key, interval and limit. Example with an hour interval: the first impression
     * stores start=now and count 1, one 40 minutes later makes count 2, and one 70 minutes after
     * the start resets to start=now and count 1.
     */
    public static void recordImpression(Context appContext, String key, MediationResponse.CapInterval capInterval, int capLimit)
    {
        try
        {
            long now = System.currentTimeMillis();

            if (capInterval != null && capLimit > 0)
            {
                long duration = (capInterval == MediationResponse.CapInterval.hour) ? hourMillis : dayMillis;
                String kStart = key + SUFFIX_START_TS;
                String kCount = key + SUFFIX_IMPR_COUNT;
                long startTs = PreferenceManager.getDefaultSharedPreferences(appContext).getLong(kStart, 0);
                if (startTs <= 0)
                {
                    // initialize
                    PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                            .putLong(kStart, now)
                            .putInt(kCount, 1)
                            .apply();
                }
                else
                {
                    if (now - startTs < duration)
                    {
                        // we are still within the current time window.
                        int imprCount = PreferenceManager.getDefaultSharedPreferences(appContext).getInt(kCount, 0);

                        PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                                .putInt(kCount, imprCount + 1)
                                .apply();
                    }
                    else
                    {
                        // reset
                        PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                                .putLong(kStart, now)
                                .putInt(kCount, 1)
                                .apply();
                    }
                }
            }

            // update timestamp no matter what
            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                    .putLong(key + SUFFIX_LAST_TS, now)
                    .apply();
        }
        catch (Throwable t)
        {
            ChocolateLogger.e(TAG, "recordImpression() failed", t);
        }
    }

    public static int getImpressionCount(Context appContext, String key)
    {
        // Returns the stored count as it is, even if its cap window has already expired, because
        // only recordImpression resets the window.
        return PreferenceManager.getDefaultSharedPreferences(appContext).getInt(key + SUFFIX_IMPR_COUNT, 0);
    }

    public static void resetCapCounters(Context appContext, String key)
    {
        // Clears all three counters for the key, so both the cap and the pacing restart from
        // nothing.
        PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                .remove(key + SUFFIX_IMPR_COUNT)
                .remove(key + SUFFIX_LAST_TS)
                .remove(key + SUFFIX_START_TS)
                .apply();
    }

    private AdRequest getOrCreateAdRequest(Context context)
    {
        // The fallback AdRequest is not saved in the field, so each call without a stored request
        // builds a new one.
        return adRequest == null ? new AdRequest(context) : adRequest;
    }

    public static AdRequest getAdRequest(ChocolateInternal instance)
    {
        // May return null when neither init nor fetchApiKeyAndInit has set a request.
        return instance.adRequest;
    }

    public static AdRequest getAdRequestFor(ChocolateInternal instance, Context context) {
        return instance.getOrCreateAdRequest(context);
    }

    private InitCallback getCallback() {
        return callback;
    }

    /**
     * The cap window lengths: one hour is 3600000 ms and one day is 86400000 ms. Any interval
     * other than hour uses the day length.
     */
    private static long hourMillis = 3600000L;
    private static long dayMillis = 86400000L;
    /**
     * These suffixes are added to the caller's key to form the three preference keys for each
     * capped placement.
     */
    private static final String SUFFIX_START_TS = "_chocolate_start_ts";
    private static final String SUFFIX_IMPR_COUNT = "_chocolate_impr_count";
    private static final String SUFFIX_LAST_TS = "_last_chocolate_ts";

}
