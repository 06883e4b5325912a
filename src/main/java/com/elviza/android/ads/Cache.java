/*
 * Keeps two process-wide maps, one of ad objects and one of views, both keyed by partnerName + "/"
 * + adId + "/" + dataSource, so the same three values always address the same entry. Ad objects
 * sit inside a Wrapper that carries a store time and a lifetime in milliseconds. getAdObject
 * checks that lifetime on read and drops a stale entry then; views never expire. Hashtable locks
 * each single call and rejects null values, so putView with a null view throws
 * NullPointerException.
 */
package com.elviza.android.ads;

import android.view.View;

import java.util.Hashtable;
import java.util.Map;

public class Cache {
    public static final String TAG = "Cache";

    private static final Map<String, View> viewCache = new Hashtable<>();
    private static final Map<String, Wrapper> adObjectCache = new Hashtable<>();

    /**
     * Also clears the pre-roll video cache held by InternalPreRollVideoAd, which the other clear
     * methods leave alone.
     */
    public static void clearAll() {
        adObjectCache.clear();
        viewCache.clear();
        InternalPreRollVideoAd.clearCache();
    }

    public static void clearAdObjects() {
        adObjectCache.clear();
    }

    public static void clearViews() {
        viewCache.clear();
    }

    public static int getViewCount() {
        return viewCache.size();
    }

    public static Object getAdObject(String partnerName, String adId, String dataSource) {
        Wrapper entry = adObjectCache.get(partnerName + "/" + adId + "/" + dataSource);

        // A ttl of 0 means the entry never expires
        if (entry != null && entry.ttl != 0) {
            long currentTime = System.currentTimeMillis();
            // The test is strictly greater: with ttl 30000 and timestamp T, a read at T+30000
            // still returns the object, and one at T+30001 removes it and returns null.
            if (currentTime - entry.timestamp > entry.ttl) {
                // The ttl is logged in seconds, so 30000 prints as 30.
                ChocolateLogger.i(TAG, "get: " + partnerName + " entry: " + entry.adObject + " expired: " + (entry.ttl/1000));
                adObjectCache.remove(partnerName + "/" + adId + "/" + dataSource);
                return null;
            }
        }

        ChocolateLogger.i(TAG, "get: " + partnerName + " entry: " + (entry != null ? entry.adObject : null));
        return ((entry != null) ? entry.adObject : null);
    }

    public static View getView(String partnerName, String adId, String dataSource) {
        View entry = viewCache.get(partnerName + "/" + adId + "/" + dataSource);
        ChocolateLogger.i(TAG, "get: " + partnerName + " entry: " + entry);
        return entry;
    }

    public static void putAdObject(String partnerName, String adId, String dataSource, Object adObject) {
        // Timestamp 0 and ttl 0 mark the entry as never expiring, so it stays until it is removed,
        // replaced or cleared.
        Wrapper previous = adObjectCache.put(partnerName + "/" + adId + "/" + dataSource, new Wrapper(adObject, 0, 0));
        ChocolateLogger.i(TAG, "put: " + partnerName + " object: " + adObject + " previous entry: " + previous);
    }

    public static void putView(String partnerName, String adId, String dataSource, View view) {
        View previous = viewCache.put(partnerName + "/" + adId + "/" + dataSource, view);
        ChocolateLogger.i(TAG, "put: " + partnerName + " view: " + view + " previous entry: " + previous);
    }

    public static Object removeAdObject(String partnerName, String adId, String dataSource) {
        Object removed = adObjectCache.remove(partnerName + "/" + adId + "/" + dataSource);
        ChocolateLogger.i(TAG, "remove: " + partnerName + " removed entry: " + removed);
        return removed;
    }

    public static View removeView(String partnerName, String adId, String dataSource) {
        View removed = viewCache.remove(partnerName + "/" + adId + "/" + dataSource);
        ChocolateLogger.i(TAG, "remove: "  + partnerName + " removed entry: " + removed);
        return removed;
    }

    public static void putAdObject(String partnerName, String adId, String dataSource, Object adObject, long TTL) {
        // The clock is read here, so the lifetime counts from this put; a TTL of 0 still means no
        // expiry.
        Wrapper previous = adObjectCache.put(partnerName + "/" + adId + "/" + dataSource, new Wrapper(adObject, System.currentTimeMillis(), TTL));
        ChocolateLogger.i(TAG, "put: " + partnerName + " object: " + adObject + " previous entry: " + previous);
    }

    /**
     * Holds one cached ad object with the millisecond time it was stored and its lifetime in
     * milliseconds, both read by getAdObject.
     */
    public static class Wrapper {
        public Object adObject;
        public long timestamp;
        public long ttl;

        public Wrapper(Object adObject, long timestamp, long ttl) {
            this.adObject = adObject;
            this.timestamp = timestamp;
            this.ttl = ttl;
        }
    }
}
