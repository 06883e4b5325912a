/*
 * Callbacks for one app-open ad unit, from loading through failure, showing and dismissal.
 */
package com.elviza.android.ads;

public interface AppOpenAdListener {
    void onAppOpenAdLoading(String adUnitId);

    void onAppOpenAdFailed(String adUnitId, int errorCode);

    void onAppOpenAdShowing(String adUnitId);

    void onAppOpenAdDismissed(String adUnitId);
}
