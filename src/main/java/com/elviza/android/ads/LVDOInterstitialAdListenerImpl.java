package com.elviza.android.ads;

/**
 * {@link LVDOInterstitialAdListener} is meant to listen to {@link LVDOInterstitialAd} events.
 * <p>
 * This listener may be used to get notifications whenever interstitial ad displays,
 * gets clicked, gets dismissed or is just no more available.
 *
 * @invisible Implementation dummy
 */
class LVDOInterstitialAdListenerImpl implements LVDOInterstitialAdListener {

    /**
     * Tag used for every log line this listener writes.
     */
    private static final String LOG_TAG = "DummyInterstialListener";

    /**
     * This method is called after successfully loading the ad.
     *
     * @param interstitialAd The {@link LVDOInterstitialAd} that called this method.
     * @param placementId    String value of the placement id.
     * @invisible Implementation dummy
     */
    @Override
    public void onInterstitialLoaded(LVDOInterstitialAd interstitialAd, String placementId) {
    }

    /**
     * This method is called after successfully showing the ad.
     *
     * @param interstitialAd The {@link LVDOInterstitialAd} that called this method.
     * @param placementId    String value of the placement id.
     * @invisible Implementation dummy
     */
    @Override
    public void onInterstitialShown(LVDOInterstitialAd interstitialAd, String placementId) {
        // Only logs the event name; the ad and placement arguments are not used.
        ChocolateLogger.d(LOG_TAG, "onInterstitialShown");
    }

    /**
     * This method is called if the ad fails to load.
     *
     * @param interstitialAd            The {@link LVDOInterstitialAd} that called this method.
     * @param placementId               String value of the placement id.
     * @param chocolatePlatformErrorCode An int value depending upon the reason of the {@link ChocolatePlatformAdErrorCode}.
     * @invisible Implementation dummy
     */
    @Override
    public void onInterstitialFailed(LVDOInterstitialAd interstitialAd, String placementId, int chocolatePlatformErrorCode) {
        // The error code is not logged or acted upon, so failures are visible only by name.
        ChocolateLogger.d(LOG_TAG, "onInterstitialFailed");
    }

    /**
     * This method is called when the user clicks on the ad.
     *
     * @param interstitialAd The {@link LVDOInterstitialAd} that called this method.
     * @param placementId    String value of the placement id.
     * @invisible Implementation dummy
     */
    @Override
    public void onInterstitialClicked(LVDOInterstitialAd interstitialAd, String placementId) {
        ChocolateLogger.d(LOG_TAG, "onInterstitialClicked");
    }

    /**
     * This method is called after successfully dismissing the ad.
     *
     * @param interstitialAd The {@link LVDOInterstitialAd} that called this method.
     * @param placementId    String value of the placement id.
     * @invisible Implementation dummy
     */
    @Override
    public void onInterstitialDismissed(LVDOInterstitialAd interstitialAd, String placementId) {
        ChocolateLogger.d(LOG_TAG, "onInterstitialDismissed");
    }
}
