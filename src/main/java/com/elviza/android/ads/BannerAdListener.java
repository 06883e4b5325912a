/*
 * Public banner callbacks for click, failure with an error code and close, each naming the
 * BannerAd and placement.
 */
package com.elviza.android.ads;

public interface BannerAdListener {
    void onBannerAdClicked(BannerAd bannerAd, String placement);

    void onBannerAdFailed(BannerAd bannerAd, String placement, int errorCode);

    void onBannerAdClosed(BannerAd bannerAd, String placement);
}
