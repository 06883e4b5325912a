/*
 * A value type for ad dimensions with named presets. Equality compares only width and height, so
 * presets with the same numbers, such as FULLSCREEN_320_480 and PREROLL_320_480, are equal.
 */
package com.elviza.android.ads;

import android.view.ViewGroup;

/**
 * An ad's width and height. A width of MATCH_PARENT fills the parent and a height of
 * WRAP_CONTENT follows the ad; a preroll of that size plays full screen.
 */
public class AdSize {
    public static final AdSize BANNER_320_50 = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE_300_250 = new AdSize(300, 250);
    public static final AdSize LEADERBOARD_728_90 = new AdSize(728, 90);
    public static final AdSize FULLSCREEN_320_480 = new AdSize(320, 480);
    public static final AdSize FULLSCREEN_320_480_ALT = new AdSize(768, 1024);
    public static final AdSize PREROLL_320_480 = new AdSize(320, 480);
    /**
     * 0x0: the server does not lock the size of a native ad.
     */
    public static final AdSize NATIVE = new AdSize(0, 0);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isFillWidth() {
        // MATCH_PARENT is -1 and WRAP_CONTENT is -2 in Android, so new AdSize(MATCH_PARENT,
        // WRAP_CONTENT) prints as "-1x-2" and answers true to both checks.
        return width == ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public boolean isAutoHeight() {
        return height == ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdSize && ((AdSize) o).width == width && ((AdSize) o).height == height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
