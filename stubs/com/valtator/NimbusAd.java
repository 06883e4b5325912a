// Stand-in for the Nimbus SDK's NimbusAd: what a renderer needs to know of an ad.
package com.valtator;

public interface NimbusAd {
    String network();

    String placementId();

    int height();

    String type();

    String markup();
}
