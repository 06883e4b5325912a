// Stand-in for an AppLovin MAX ad: a plain ad for the ad unit it was loaded for.
package com.applovin.mediation;

public class MaxAd {

    private final String adUnitId;

    public MaxAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    // the stand-in's ads earn nothing
    public double getRevenue() {
        return 0;
    }

    // the text the stand-in's banner and full-screen dialog show
    @Override
    public String toString() {
        return "AppLovin MAX " + adUnitId;
    }
}
