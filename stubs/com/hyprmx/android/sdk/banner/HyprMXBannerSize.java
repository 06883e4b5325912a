// Stand-in for HyprMX's banner sizes, in dp.
package com.hyprmx.android.sdk.banner;

public final class HyprMXBannerSize {

    final int width;
    final int height;

    private HyprMXBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static final class HyprMXAdSizeBanner {
        public static final HyprMXBannerSize INSTANCE = new HyprMXBannerSize(320, 50);
    }

    public static final class HyprMXAdSizeMediumRectangle {
        public static final HyprMXBannerSize INSTANCE = new HyprMXBannerSize(300, 250);
    }

    public static final class HyprMXAdSizeLeaderboard {
        public static final HyprMXBannerSize INSTANCE = new HyprMXBannerSize(728, 90);
    }
}
