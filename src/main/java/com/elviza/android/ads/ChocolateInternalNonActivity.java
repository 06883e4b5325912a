/*
 * Runs a one-shot initialization of the ad SDK outside an Activity: init stores the key and
 * callback, fetchInitConfig downloads and parses the partner config, and initMediators starts one
 * Mediator per partner group before reporting success. One shared instance holds the state, the
 * partner map and the last non-null callback, so every caller sees the same progress. I/O failures
 * are retried by re-entering init, with at most two fetch attempts before onError. Any other
 * exception, or a response that arrives too late, ends in the failed state.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the internal class which communicates with SDK backend services.
 */
class ChocolateInternalNonActivity {

    private static final String TAG = "ChocolateInternalNonActivity";
    private static final String INIT_TIMESTAMP_KEY = "com.vdopia.ads.lw.INIT_TIMESTAMP_NON_ACTIVITY";
    /**
     * Seven seconds, measured from initStartTime and checked only after the config response
     * arrives, so a slow request is not cut short but its result is discarded.
     */
    private static final long INIT_TIMEOUT_MS = 1000 * 7;
    private static ChocolateInternalNonActivity INSTANCE = new ChocolateInternalNonActivity();
    private long initStartTime;
    private InitState state = InitState.not_initialized;
    private InitCallback initCallback;

    /**
     * Counts consecutive I/O failures; it is reset to 0 after any server response and when the
     * limit is reached.
     */
    private int retryCount;
    /**
     * Replaced wholesale by the parsed config; each key groups the partners that feed one
     * mediator.
     */
    private Map<String, List<Partner>> partners = new HashMap<>(60);

    private ChocolateInternalNonActivity() {

    }

    public static ChocolateInternalNonActivity getInstance() {
        return INSTANCE;
    }

    public Map<String, List<Partner>> getPartners() {
        return partners;
    }

    public boolean isInitialized() {
        return state == InitState.initialized;
    }

    public boolean isInitializing() {
        return state == InitState.initializing;
    }

    public void init(final Context context, final String apiKey, final InitCallback callback) {

        if (!TextUtils.isEmpty(apiKey)) {
            LVDOAdUtil.saveApiKey(context, apiKey);
        }

        ChocolateLogger.d(TAG, "init()");

        // A null callback keeps the earlier one, so a retry or a later call still reports to the
        // listener registered before.
        if (callback != null) {
            initCallback = callback;
        }

        // Checked before the initializing guard so a retry can end the chain: the first attempt
        // fails and the count becomes 1, the second fails and it becomes 2, and the third entry
        // reports onError without fetching.
        if (retryCount >= 2) {
            retryCount = 0;
            state = InitState.failed;
            if (initCallback != null) {
                initCallback.onError("init failed. please try again.");
            }
            return;
        }

        if (state == InitState.initializing) {
            ChocolateLogger.w(TAG, "init alreadying initializing: " + apiKey);
            return;
        }

        initStartTime = System.currentTimeMillis();
        state = InitState.initializing;

        try {
            ChocolateLogger.d(TAG, "getInitConfig() retryCount: " + retryCount);
            fetchInitConfig(context, apiKey);
        } catch (IOException e) {
            retryCount += 1;
            // Moved out of initializing so the recursive call is not rejected by the guard above.
            state = InitState.not_initialized;
            init(context, apiKey, initCallback);
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "Chocolate.init() failed", e);
            state = InitState.failed;

            // Only this path posts the error to the UI thread; the retry-limit and timeout paths
            // call back on the current thread.
            LVDOAdUtil.runOnUiThread(new Runnable() {
                public void run() {
                    if (initCallback != null) {
                        initCallback.onError("init failed. please try again.");
                    }
                }
            });
        }
    }

    private void fetchInitConfig(final Context context, final String apiKey) throws Exception {

        CachedHttpMessage cachedHttpMessage = new CachedHttpMessage(context, apiKey,
                "https://ads.example/adrerver/ssp/getinitconfig/" + apiKey + "/" + LVDOConstants.SDK_VERSION);
        String value = cachedHttpMessage.getString();

        if (System.currentTimeMillis() - initStartTime > INIT_TIMEOUT_MS) {
            ChocolateLogger.e(TAG, "Chocolate.init() timed out: " + (System.currentTimeMillis() - initStartTime));
            state = InitState.failed;
            if (initCallback != null) {
                initCallback.onError("init failed. please try again.");
            }
            return;
        }

        // Replaces the whole partner map, which background work later reads through getPartners.
        partners = ChocolateInternal.parseInitConfig(context, value);
        // Reset the retry count because you did manage to get a response from server
        retryCount = 0;
        initMediators(context, partners);
    }

    private void initMediators(final Context context, Map<String, List<Partner>> partnerMap) {

        // An empty config counts as initialized and skips the timestamp; a waiting callback is
        // still told of the success.
        if (partnerMap.size() == 0) {
            ChocolateLogger.w(TAG, "No partners to initialize, but that's ok.");
            state = InitState.initialized;
            if (initCallback != null) {
                initCallback.onSuccess();
            }
            return;
        }

        // Each group is initialized with its full list, but the mediator type comes from the first
        // partner; null or empty lists are skipped.
        for (String key : partnerMap.keySet()) {
            List<Partner> partners = partnerMap.get(key);
            if (partners != null && partners.size() > 0) {
                Mediator mediator = MediationPartnerFactoryUtil.createMediator(partners.get(0), context);
                if (mediator != null) {
                    // Errors are caught per mediator so one failing partner does not stop the rest
                    // or the success report.
                    try {
                        mediator.init(context, partners);
                    } catch (Throwable e) {
                        ChocolateLogger.e(TAG, "mediator.init failed: " + MediatorUtils.getPartnerName(mediator), e);
                    }
                }
            }
        }

        // Reached even if every mediator failed to init, so success here means only that the
        // config was loaded.
        markSuccessTimestamp(context);
        state = InitState.initialized;
        if (initCallback != null) {
            initCallback.onSuccess();
        }
    }

    /**
     * Written with apply, so the store is asynchronous and any error is only logged.
     */
    private void markSuccessTimestamp(final Context context) {
        try {
            PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .edit()
                    .putLong(INIT_TIMESTAMP_KEY, System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "markSuccessTimestamp() failed", e);
        }
    }

    public enum InitState {
        not_initialized,
        initializing,
        initialized,
        failed,
    }
}
