package com.elviza.android.ads;

import java.util.Arrays;

/**
 * One VAST Tracking element. The event is a code: its index in EVENTS (2 start ... 16
 * exitFullscreen), -1 for an event the SDK does not track.
 */
class Tracking {
    private static final String[] EVENTS = {null, null, "start", "firstQuartile", "midpoint", "thirdQuartile",
            "complete", null, null, "pause", "resume", "fullscreen", "close", "skip", "progress", "mute",
            "exitFullscreen"};

    private final int event;
    private final String offset;
    private final String[] trackingUrls;

    public Tracking(String eventName, String offset, String url) {
        this.event = Arrays.asList(EVENTS).indexOf(eventName);
        this.offset = offset;
        this.trackingUrls = new String[]{url};
    }

    public int getEvent() {
        return event;
    }

    public String getOffset() {
        return offset;
    }

    public String[] getTrackingUrls() {
        return trackingUrls;
    }
}
