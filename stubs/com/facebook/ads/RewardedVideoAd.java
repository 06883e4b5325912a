// Stand-in for Audience Network's RewardedVideoAd: loaded by placement id, shown as a plain full-screen dialog.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends PlainAd<RewardedVideoAdListener> {
    public RewardedVideoAd(Context context, String placementId) {
        super(context, placementId);
    }

    /** Closing reports the video completed, then closed. */
    public boolean show() {
        // Completion is reported on close however soon the button is pressed, unlike a real
        // rewarded video, which must play through.
        return open(() -> {
            listener.onRewardedVideoCompleted();
            listener.onRewardedVideoClosed();
        });
    }
}
