// Stand-in for the AppLovin SDK's ad types: the stand-in's ads are all regular ones.
package com.applovin.sdk;

public enum AppLovinAdType {
    REGULAR;

    public String getLabel() {
        return name();
    }
}
