// Stand-in for ExoPlayer's IMA extension (ImaAdsLoader): tells the IMA events of a plain preroll for the ad tag it is given.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class ImaAdsLoader implements AdsLoader {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdEvent.AdEventListener adEventListener;
    private AdErrorEvent.AdErrorListener adErrorListener;
    private Player player;

    @Override
    public void setPlayer(Player player) {
        this.player = player;
    }

    /**
     * The preroll has no media of its own: the player goes on with the content, and the events tell
     * of the ad: LOADED now, STARTED when the player is set to play, then COMPLETED and
     * ALL_ADS_COMPLETED. An empty ad tag fails through the error listener.
     */
    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId, AdViewProvider adViewProvider, EventListener eventListener) {
        // The playback state has no ad groups, so the media source only ever plays the content,
        // unlike the real loader, which adds the ad groups from the ad response.
        eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
        if (adTagDataSpec.uri.toString().isEmpty()) {
            handler.post(() -> adErrorListener.onAdError(() -> new AdError("Empty ad tag URL")));
            return;
        }
        adViewProvider.getAdViewGroup().setOnClickListener(v -> report(AdEvent.AdEventType.TAPPED));
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // All three events are posted together as soon as play is requested, with no ad
                // time between them, where IMA spaces them across the ad's playback.
                if (playWhenReady) {
                    player.removeListener(this);
                    report(AdEvent.AdEventType.STARTED);
                    report(AdEvent.AdEventType.COMPLETED);
                    report(AdEvent.AdEventType.ALL_ADS_COMPLETED);
                }
            }
        });
        report(AdEvent.AdEventType.LOADED);
    }

    private void report(AdEvent.AdEventType type) {
        handler.post(() -> adEventListener.onAdEvent(() -> type));
    }

    // Nothing is loaded or played apart from the events above, so there is nothing to stop or release.
    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    }

    @Override
    public void release() {
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {
    }

    public static final class Builder {
        private final ImaAdsLoader adsLoader = new ImaAdsLoader();

        /**
         * The context is ignored, unlike ExoPlayer's builder, which uses it to set up IMA.
         */
        public Builder(Context context) {
        }

        public Builder setAdEventListener(AdEvent.AdEventListener listener) {
            adsLoader.adEventListener = listener;
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            adsLoader.adErrorListener = listener;
            return this;
        }

        public ImaAdsLoader build() {
            return adsLoader;
        }
    }
}
