// Stand-in for the Nimbus SDK's Renderer: renders an ad inline into a container, or blocking over an activity.
package com.valtator.render;

import android.app.Activity;
import android.view.ViewGroup;

import com.valtator.NimbusAd;
import com.valtator.NimbusError;

import java.util.HashMap;
import java.util.Map;

public interface Renderer {
    Map<String, Renderer> INLINE = new HashMap<>();
    Map<String, Blocking> BLOCKING = new HashMap<>();

    interface Listener {
        void onAdRendered(AdController controller);
    }

    interface Blocking {
        AdController render(NimbusAd ad, Activity activity);
    }

    <T extends Renderer.Listener & NimbusError.Listener> void render(NimbusAd ad, ViewGroup container, T listener);
}
