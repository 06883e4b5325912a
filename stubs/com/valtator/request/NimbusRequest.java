// Stand-in for the Nimbus SDK's NimbusRequest: the position, format and kind of ad asked for.
package com.valtator.request;

import com.valtator.openrtb.request.Format;

public class NimbusRequest {
    public final String position;
    final Format format;
    final String type;

    NimbusRequest(String position, Format format, String type) {
        this.position = position;
        this.format = format;
        this.type = type;
    }

    /**
     * adPosition is ignored in this stub, while the SDK's forBannerAd puts it into the banner's
     * position.
     */
    public static NimbusRequest forBannerAd(String position, Format format, int adPosition) {
        return new NimbusRequest(position, format, "static");
    }

    public static NimbusRequest forInterstitialAd(String position) {
        return new NimbusRequest(position, null, "static");
    }

    public static NimbusRequest forRewardedVideo(String position) {
        return new NimbusRequest(position, null, "video");
    }
}
