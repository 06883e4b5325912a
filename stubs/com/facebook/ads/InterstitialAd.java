// Stand-in for Audience Network's InterstitialAd: loaded by placement id, shown as a plain full-screen dialog.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends PlainAd<InterstitialAdListener> {
    public InterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    public boolean show() {
        if (!open(() -> listener.onInterstitialDismissed(this))) {
            return false;
        }
        listener.onInterstitialDisplayed(this);
        return true;
    }
}
