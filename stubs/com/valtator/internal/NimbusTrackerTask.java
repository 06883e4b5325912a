// Stand-in for the Nimbus SDK's NimbusTrackerTask: records an ad event in the log, as there is no tracking server here.
package com.valtator.internal;

import android.util.Log;

import com.valtator.Nimbus;
import com.valtator.NimbusAd;
import com.valtator.render.AdEvent;

public class NimbusTrackerTask implements Runnable {
    private final NimbusAd ad;
    private final AdEvent event;

    public NimbusTrackerTask(NimbusAd ad, AdEvent event) {
        this.ad = ad;
        this.event = event;
    }

    @Override
    public void run() {
        Nimbus.log(Log.INFO, "Tracked " + event + " for " + ad.placementId());
    }
}
