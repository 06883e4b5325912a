// Stand-in for Google Mobile Ads' NativeAd: plain assets made from the ad unit id.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;

public class NativeAd {
    private final String adUnitId;
    // Told of the clicks on the views it is shown in; null once destroyed.
    AdListener adListener;

    public NativeAd(String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
    }

    public String getHeadline() {
        return "Google Mobile Ads " + adUnitId;
    }

    public String getBody() {
        return "A plain native ad for " + adUnitId;
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getAdvertiser() {
        return "Google";
    }

    // The plain ad names no store and has no rating.
    public String getStore() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public Image getIcon() {
        // The icon is a solid colour made from the ad unit id's hash with full alpha, where the
        // real icon is the advertiser's image.
        return new Image(new ColorDrawable(0xFF000000 | adUnitId.hashCode()));
    }

    public void destroy() {
        adListener = null;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static final class Image {
        private final Drawable drawable;

        private Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
