/*
 * Immutable VAST tracker record whose URLs are passed as varargs. It is Serializable so that
 * VASTXmlParser can write its list of them into a Parcel.
 */
package com.elviza.android.ads;

import java.io.Serializable;

/**
 * One VAST tracker: an event code (see VASTXmlParser), the offset of a progress event and its URLs.
 */
class Tracking implements Serializable {

    private final int event;
    private final String offset;
    private final String[] trackingUrls;

    public Tracking(int event, String offset, String... trackingUrls) {
        this.event = event;
        this.offset = offset;
        this.trackingUrls = trackingUrls;
    }

    public int getEvent() {
        return event;
    }

    public String getOffset() {
        return offset;
    }

    /**
     * Returns the array itself, so a caller's edits show in this Tracking.
     */
    public String[] getTrackingUrls() {
        return trackingUrls;
    }
}
