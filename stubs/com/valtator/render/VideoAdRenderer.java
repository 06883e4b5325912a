// Stand-in for the Nimbus SDK's VideoAdRenderer: shows the ad as a plain view that plays as a video once started.
package com.valtator.render;

import android.view.ViewGroup;

import com.valtator.NimbusAd;
import com.valtator.NimbusError;

public class VideoAdRenderer implements Renderer {
    @Override
    public <T extends Renderer.Listener & NimbusError.Listener> void render(NimbusAd ad, ViewGroup container, T listener) {
        listener.onAdRendered(new PlainAdController(ad, container, true));
    }
}
