// Stand-in for Google Mobile Ads' AdManagerAdView: the plain banner, offered several sizes.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.VideoController;

public class AdManagerAdView extends AdView {

    public AdManagerAdView(Context context) {
        super(context);
    }

    /**
     * The plain banner takes the first size offered.
     */
    public void setAdSizes(AdSize... adSizes) {
        setAdSize(adSizes[0]);
    }

    public VideoController getVideoController() {
        // Gives a fresh controller on each call, where the SDK returns the view's own.
        return new VideoController();
    }
}
