// Stand-in for HyprMX's banner callback.
package com.hyprmx.android.sdk.banner;

import com.hyprmx.android.sdk.core.HyprMXErrors;

public interface HyprMXBannerListener {

    void onAdLoaded(HyprMXBannerView bannerView);

    void onAdFailedToLoad(HyprMXBannerView bannerView, HyprMXErrors error);

    void onAdOpened(HyprMXBannerView bannerView);

    void onAdClosed(HyprMXBannerView bannerView);

    void onAdLeftApplication(HyprMXBannerView bannerView);

    void onAdClicked(HyprMXBannerView bannerView);
}
