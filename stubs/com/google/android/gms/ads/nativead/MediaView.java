// Stand-in for Google Mobile Ads' MediaView: a plain dark area in place of the ad's image or video.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
        // Never shows media, unlike the real view.
        setBackgroundColor(Color.DKGRAY);
    }
}
