// Stand-in for the IAB OM SDK's AdEvents: the impression of an ad session.
package com.iab.omid.library.chocolateplatform.adsession;

public final class AdEvents {
    public static AdEvents createAdEvents(AdSession adSession) {
        return new AdEvents();
    }

    /**
     * Records nothing, unlike the real SDK.
     */
    public void impressionOccurred() {
    }
}
