// Stand-in for Audience Network's AudienceNetworkAds: initialisation succeeds at once.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private static boolean initialized;

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    /**
     * Marks the network ready at once, where Audience Network initialises asynchronously.
     */
    public static void initialize(Context context) {
        initialized = true;
    }
}
