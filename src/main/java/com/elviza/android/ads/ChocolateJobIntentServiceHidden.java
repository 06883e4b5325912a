/*
 * Performs throttled background prefetching: it makes sure the SDK singleton is initialized, then
 * at most once per 30-minute window asks each partner group's mediator to prefetch native ads.
 * Initialization is started here if needed and waited for by polling, so the calling thread can
 * block for about 45 s. The window is kept as a timestamp in default shared preferences. A
 * boot-completed intent bypasses the window, while the first non-boot call only records the
 * baseline.
 */
package com.elviza.android.ads;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class ChocolateJobIntentServiceHidden {

    private static final String TAG = "ChocolateJobIntentServiceHidden";
    /**
     * Thirty minutes; a non-boot call within this span of the stored timestamp does nothing.
     */
    private static final long BACKGROUND_INTERVAL_MS = 1000 * 60 * 30;
    private static final String BG_TIMESTAMP_KEY = "com.vdopia.ads.lw.BG_TIMESTAMP";

    public ChocolateJobIntentServiceHidden() {

    }

    public static void doBackgroundWork(Application application, Context context, Intent intent) {

        try {
            // The key is only saved by init with a non-empty key, so before that there is nothing
            // to request with.
            if (LVDOAdUtil.loadApiKey(context) == null) {
                ChocolateLogger.e(TAG, "Cannot do any work until API KEY has been saved via init");
                return;
            }

            if (!LVDOAdUtil.isInternetAvailable(context)) {
                ChocolateLogger.d(TAG, "network not available, cannot do work.");
                return;
            }

            // Set by either callback; atomic because the callbacks can run on another thread, as
            // the error path posts to the UI thread.
            final AtomicBoolean initDone = new AtomicBoolean(false);
            // Skipped when init is already running, in which case there is no wait and the
            // isInitialized check below may still be false.
            if (!ChocolateInternalNonActivity.getInstance().isInitialized() && !ChocolateInternalNonActivity.getInstance().isInitializing()) {
                ChocolateInternalNonActivity.getInstance().init(context, LVDOAdUtil.loadApiKey(context), new InitCallback() {
                    @Override
                    public void onSuccess() {
                        initDone.set(true);
                        ChocolateLogger.d(TAG, "Chocolate.init success");
                    }

                    @Override
                    public void onError(String message) {
                        initDone.set(true);
                        ChocolateLogger.d(TAG, "Chocolate.init failed: " + message);
                    }
                });

                // Polls up to 45 s for a callback.
                for (int i = 0; i < 45; i++) {
                    // Whether or not init finished in time, execution falls through to the
                    // throttle check below.
                    if (initDone.get()) {
                        break;
                    } else {
                        ChocolateLogger.d(TAG, "Wait for init to complete");
                        Thread.sleep(1000);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, including an interrupted sleep, is logged and execution continues
            // to the throttle logic; only the explicit returns above end the method early.
            ChocolateLogger.e(TAG, "Failed in boot completed: ", e);
        }

        boolean isBootCompleted = false;
        try {
            // A null intent or action throws and is swallowed, so the call is treated as non-boot.
            isBootCompleted = intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED);
        } catch (Exception e) {
            // ignore
        }

        // Zero means no stored timestamp or a failed read, so this call only records the start of
        // the window. Example: a timestamp stored at t makes a call at t+20 min return, while a
        // call at t+31 min proceeds and stores a new timestamp.
        if (!isBootCompleted && getLastBackgroundTimestamp(context) == 0) {
            markBackgroundTimestamp(context);
            ChocolateLogger.d(TAG, "Too soon. Wait until the next screen event.");
            return;
        } else if (!isBootCompleted && (System.currentTimeMillis() - getLastBackgroundTimestamp(context)) <= BACKGROUND_INTERVAL_MS) {
            ChocolateLogger.d(TAG, "Too soon to do any work.");
            return;
        } else {
            // The timestamp is refreshed before initialization is checked, so a call that finds
            // the SDK uninitialized still uses up the window.
            markBackgroundTimestamp(context);
            if (ChocolateInternalNonActivity.getInstance().isInitialized()) {

                ChocolateLogger.d(TAG, "Chocolate is initialized. Do work.");

                final Map<String, List<Partner>> partnerMap = ChocolateInternalNonActivity.getInstance().getPartners();

                // initialize sdk but no mediator
                if (partnerMap == null || partnerMap.isEmpty()) {
                    ChocolateLogger.e(TAG, "Chocolate is initialized. Mediators map is empty.");
                } else {
                    try {
                        // prefetch
                        for (String key : partnerMap.keySet()) {
                            List<Partner> partners = partnerMap.get(key);
                            Mediator mediator = MediationPartnerFactoryUtil.createMediator(partners.get(0), context);
                            if (mediator != null) {
                                try {
                                    mediator.nativePrefetch(context, partners);
                                } catch (Throwable t) {
                                    ChocolateLogger.e(TAG, "mediator.nativePrefetch failed: " + MediatorUtils.getPartnerName(mediator), t);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        ChocolateLogger.e(TAG, "Background work failed: ", e);
                    }
                }
            } else {
                ChocolateLogger.d(TAG, "Chocolate is not initialized");
            }
        }
    }

    private static void markBackgroundTimestamp(Context context) {
        try {
            PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .edit()
                    .putLong(BG_TIMESTAMP_KEY, System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "markBackgroundCheckTimeStamp() failed", e);
        }
    }

    /**
     * Returns 0 when the value is missing or unreadable, which doBackgroundWork treats as a first
     * run.
     */
    private static long getLastBackgroundTimestamp(Context context) {
        try {
            return PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getLong(BG_TIMESTAMP_KEY, 0);
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "getLastBackgroundCheckTimestamp() failed", e);
        }

        return 0;
    }
}
