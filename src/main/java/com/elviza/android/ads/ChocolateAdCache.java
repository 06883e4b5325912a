/*
 * Process-wide Hashtable that holds ChocolateAdFetcherTask objects by ad id, so a task started for
 * an ad can be looked up or taken out later. removeTask acts only when the mediator's partner is
 * CHOCOLATE; for any other partner it returns null and leaves the map untouched.
 */
package com.elviza.android.ads;

import java.util.Hashtable;
import java.util.Map;

final class ChocolateAdCache {
    public static final String TAG = "ChocolateAdCache";

    private static Map<String, ChocolateAdFetcherTask> taskCache = new Hashtable<>(10);

    public ChocolateAdCache() {
    }

    public static void putTask(String adId, ChocolateAdFetcherTask task) {
        // A second task for the same adId replaces the first, which is only logged. Hashtable
        // rejects a null task with NullPointerException.
        ChocolateAdFetcherTask previous = taskCache.put(adId, task);
        ChocolateLogger.i(TAG, "put: " + adId + " ChocolateAdFetcherTask: " + task + " previous entry: " + previous);
    }

    public static ChocolateAdFetcherTask removeTask(Mediator mediator, String adId) {
        if (!MediatorUtils.getPartnerName(mediator).equals(LVDOConstants.PARTNER.CHOCOLATE.toString())) {
            return null;
        }
        ChocolateAdFetcherTask removed = taskCache.remove(adId);
        ChocolateLogger.i(TAG, "remove: " + adId + " removed entry: " + removed);
        return removed;
    }

    public static ChocolateAdFetcherTask getTask(String adId) {
        ChocolateAdFetcherTask entry = taskCache.get(adId);
        ChocolateLogger.i(TAG, "get: " + adId + " entry: " + entry);
        return entry;
    }
}
