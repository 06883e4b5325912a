// Stand-in for the AppLovin MAX ad formats a banner view can take besides the standard banner.
package com.applovin.mediation;

public enum MaxAdFormat {
    MREC, LEADER
}
