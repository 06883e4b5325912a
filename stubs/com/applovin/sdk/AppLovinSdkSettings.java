// Stand-in for the AppLovin SDK's settings: holds the verbose-logging flag.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkSettings {

    private boolean verboseLogging;

    public AppLovinSdkSettings(Context context) {
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }
}
