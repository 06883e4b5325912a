// Stand-in for an AppLovin ad: a plain ad for the zone it was loaded for.
package com.applovin.sdk;

public class AppLovinAd {

    private final String zoneId;

    AppLovinAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public AppLovinAdType getType() {
        return AppLovinAdType.REGULAR;
    }

    // the text the stand-in's banner and full-screen dialog show
    @Override
    public String toString() {
        return "AppLovin " + zoneId;
    }
}
