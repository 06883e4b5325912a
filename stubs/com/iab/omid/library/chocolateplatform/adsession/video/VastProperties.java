// Stand-in for the IAB OM SDK's VastProperties: the skip offset, autoplay and position of a video ad.
package com.iab.omid.library.chocolateplatform.adsession.video;

public final class VastProperties {
    public static VastProperties createVastPropertiesForSkippableVideo(float skipOffset, boolean isAutoPlay, Position position) {
        // Keeps none of its arguments, unlike the real properties.
        return new VastProperties();
    }
}
