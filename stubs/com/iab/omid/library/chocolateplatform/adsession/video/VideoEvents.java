// Stand-in for the IAB OM SDK's VideoEvents: the playback events of an ad session, which no verification script hears here.
package com.iab.omid.library.chocolateplatform.adsession.video;

import com.iab.omid.library.chocolateplatform.adsession.AdSession;

public final class VideoEvents {
    public static VideoEvents createVideoEvents(AdSession adSession) {
        return new VideoEvents();
    }

    public void loaded(VastProperties vastProperties) {
    }

    /**
     * Duration and volume go unchecked here, while the real SDK rejects a non-positive duration or
     * a volume outside 0 to 1.
     */
    public void start(float duration, float videoPlayerVolume) {
    }

    public void firstQuartile() {
    }

    public void midpoint() {
    }

    public void thirdQuartile() {
    }

    public void complete() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void skipped() {
    }

    public void volumeChange(float videoPlayerVolume) {
    }

    public void playerStateChange(PlayerState playerState) {
    }
}
