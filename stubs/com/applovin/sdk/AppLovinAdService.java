// Stand-in for the AppLovin SDK's ad service: answers a load on the main looper with a plain ad for
// the zone asked for, or with AppLovin's no-fill code (204) when there is no zone.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class AppLovinAdService {

    AppLovinAdService() {
    }

    // the stand-in fills zones only, so a load by size alone finds no fill
    public void loadNextAd(AppLovinAdSize adSize, AppLovinAdLoadListener listener) {
        loadNextAdForZoneId(null, listener);
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(zoneId)) {
                listener.failedToReceiveAd(204);
            } else {
                listener.adReceived(new AppLovinAd(zoneId));
            }
        });
    }
}
