// Stand-in for Google Mobile Ads' AdManagerAdRequest: an Ad Manager request with custom targeting.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

public class AdManagerAdRequest extends AdRequest {

    public static class Builder {

        public Builder addCustomTargeting(String key, String value) {
            // Targeting only steers a network's choice of ad; the stand-in's plain ad does not depend on it.
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
