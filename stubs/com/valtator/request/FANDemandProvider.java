// Stand-in for the Nimbus SDK's FANDemandProvider: keeps the Audience Network app id that adds its demand to requests.
package com.valtator.request;

import android.content.Context;

public final class FANDemandProvider {
    public static final Companion Companion = new Companion();
    static String appId;

    public static final class Companion {
        public final void initialize(Context context, String appId) {
            FANDemandProvider.appId = appId;
        }
    }
}
