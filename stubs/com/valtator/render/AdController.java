// Stand-in for the Nimbus SDK's AdController: a rendered ad and the listeners of its events.
package com.valtator.render;

import com.valtator.NimbusError;

import java.util.Collection;

public interface AdController {
    interface Listener extends NimbusError.Listener {
        void onAdEvent(AdEvent adEvent);
    }

    void start();

    void stop();

    void destroy();

    Collection<Listener> listeners();
}
