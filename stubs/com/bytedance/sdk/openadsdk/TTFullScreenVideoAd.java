// Stand-in for the Pangle SDK's full-screen video (interstitial) ad: shows the plain full-screen
// dialog and reports show, clicks and close.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTFullScreenVideoAd {

    private final String codeId;
    private FullScreenVideoAdInteractionListener listener;

    TTFullScreenVideoAd(String codeId) {
        this.codeId = codeId;
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        // Completion and skip are never reported here, unlike the real ad.
        PlainAd.show(activity, codeId, v -> listener.onAdVideoBarClick(), d -> listener.onAdClose());
        listener.onAdShow();
    }
}
