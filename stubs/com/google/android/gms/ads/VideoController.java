// Stand-in for Google Mobile Ads' VideoController: the stand-in's banners carry no video.
package com.google.android.gms.ads;

public class VideoController {

    public void mute(boolean mute) {
        // A plain banner has no sound to mute.
    }
}
