// Stand-in for the Nimbus SDK's BaseAdController: keeps the listeners and hands events and errors to them.
package com.valtator.render;

import android.view.View;

import com.valtator.NimbusError;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseAdController implements AdController {
    private final Collection<AdController.Listener> listeners = new CopyOnWriteArrayList<>();

    public abstract View getView();

    @Override
    public Collection<AdController.Listener> listeners() {
        return listeners;
    }

    /** An ad that shows itself once loaded has nothing to start or stop. */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    protected void dispatchAdEvent(AdEvent event) {
        for (AdController.Listener listener : listeners()) {
            listener.onAdEvent(event);
        }
    }

    protected void dispatchError(NimbusError error) {
        for (AdController.Listener listener : listeners()) {
            listener.onError(error);
        }
    }
}
