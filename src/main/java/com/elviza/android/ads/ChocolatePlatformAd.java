/*
 * A common contract: tear down the view, name the winning partner, report readiness.
 */
package com.elviza.android.ads;

/**
 * What every ad object of the SDK answers, whatever its format.
 */
interface ChocolatePlatformAd {
    void destroyView();

    String getWinningPartnerName();

    boolean isReady();
}
