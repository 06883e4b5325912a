// Stand-in for the Nimbus SDK's StaticAdRenderer: shows the ad's markup as a plain view in the container.
package com.valtator.render;

import android.view.ViewGroup;

import com.valtator.NimbusAd;
import com.valtator.NimbusError;

public class StaticAdRenderer implements Renderer {
    @Override
    public <T extends Renderer.Listener & NimbusError.Listener> void render(NimbusAd ad, ViewGroup container, T listener) {
        listener.onAdRendered(new PlainAdController(ad, container, false));
    }
}
