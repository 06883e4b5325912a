// Stand-in for the Nimbus SDK's NimbusResponse: the bid for a request, won by Audience Network once its demand is set up.
package com.valtator.request;

import android.text.TextUtils;

import com.valtator.NimbusAd;

public class NimbusResponse implements NimbusAd {
    /**
     * bid_in_cents and content_type are fixed in this stub; the SDK's response takes them from the
     * auction.
     */
    public final int bid_in_cents = 100;
    public final String network;
    public final String content_type = "text/plain";
    final NimbusRequest request;

    public NimbusResponse(NimbusRequest request) {
        this.request = request;
        this.network = TextUtils.isEmpty(FANDemandProvider.appId) ? "nimbus" : "facebook";
    }

    @Override
    public String network() {
        return network;
    }

    @Override
    public String placementId() {
        return request.position;
    }

    @Override
    public int height() {
        return request.format != null ? request.format.h : 0;
    }

    @Override
    public String type() {
        return request.type;
    }

    @Override
    public String markup() {
        return network + " ad for " + request.position;
    }
}
