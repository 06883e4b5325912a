// Stand-in for IMA's AdEvent: the type of an ad event and its listener.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    AdEventType getType();

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    /**
     * Only five of IMA's many event types.
     */
    enum AdEventType {
        LOADED,
        STARTED,
        TAPPED,
        COMPLETED,
        ALL_ADS_COMPLETED
    }
}
