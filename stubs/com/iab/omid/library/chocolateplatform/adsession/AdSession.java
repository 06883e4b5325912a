// Stand-in for the IAB OM SDK's AdSession: no verification script runs here, so a session measures nothing.
package com.iab.omid.library.chocolateplatform.adsession;

import android.view.View;

public class AdSession {
    public static AdSession createAdSession(AdSessionConfiguration adSessionConfiguration, AdSessionContext adSessionContext) {
        return new AdSession();
    }

    public void registerAdView(View adView) {
    }

    public void addFriendlyObstruction(View friendlyObstruction) {
    }

    public void start() {
    }

    public void finish() {
    }
}
