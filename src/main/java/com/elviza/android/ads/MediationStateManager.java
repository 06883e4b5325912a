/*
 * Records when an ad request for a partner and ad type started, in a static map shared by all
 * callers and guarded by locking on that map. A recorded request counts as in progress for 45
 * seconds, after which the next check drops it, so a request never marked finished cannot block
 * that partner and ad type indefinitely.
 */
package com.elviza.android.ads;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks ad requests in progress per partner and ad type.
 */
final class MediationStateManager {

    private static final String TAG = "MediationStateManager";

    private static final long REQUEST_TIMEOUT_MS = 1000L * 45;

    private static Map<String, Long> requestsInProgress = new HashMap<String, Long>(128);

    public MediationStateManager() {
        // empty
    }

    public static void setAdRequestInProgress(String partnerName,
                                               String adType,
                                               boolean inProgress)
    {
        synchronized (requestsInProgress) {
            if (inProgress) {
                ChocolateLogger.d(TAG, "setAdRequestInProgress(true) " + partnerName + adType);
                // Marking a request again overwrites its start time, restarting the window; the
                // key is the partner name and ad type joined with no separator.
                requestsInProgress.put(partnerName + adType, System.currentTimeMillis());
            } else {
                ChocolateLogger.d(TAG, "setAdRequestInProgress(false) " + partnerName + adType);
                requestsInProgress.remove(partnerName + adType);
            }
        }
    }

    public static boolean isAdRequestInProgress(String partnerName, String adType) {
        synchronized (requestsInProgress) {
            Long before = requestsInProgress.get(partnerName + adType);

            if (before == null) {
                ChocolateLogger.d(TAG, "isAdRequestInProgress(false) " + partnerName + adType);
                return false;
            }
            // Stale entries are removed on read: an entry set at 10000 ms and checked at 55001 ms
            // is 45001 ms old, so it is dropped and false is returned; at exactly 45000 ms it
            // still counts.
            if (System.currentTimeMillis() - before > REQUEST_TIMEOUT_MS) {
                requestsInProgress.remove(partnerName + adType);
                ChocolateLogger.d(TAG, "isAdRequestInProgress(false) timeout: " + partnerName + adType);
                return false;
            }
            ChocolateLogger.d(TAG, "isAdRequestInProgress(true) " + partnerName + adType);
            return true;
        }
    }

    public static void clearAdRequestInProgress(List<Mediator> mediators,
                                                 String adType) {
        // A null or empty list does nothing; a failure partway through is logged and leaves the
        // rest of the list uncleared.
        if (mediators == null || mediators.isEmpty()) {
            return;
        }
        try {
            for (int i = 0; i < mediators.size(); i++) {
                Mediator mediator = mediators.get(i);
                setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
                ChocolateLogger.e(TAG, "clearAdRequestInProgress() " + MediatorUtils.getPartnerName(mediator) +
                        " adType: " + adType);
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "clearAdRequestInProgress() failed: ", e);
        }
    }

}
