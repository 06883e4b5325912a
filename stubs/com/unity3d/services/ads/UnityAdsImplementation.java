// Stand-in for Unity Ads' load: answers on the main looper, an empty placement id as an invalid argument.
package com.unity3d.services.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;

public final class UnityAdsImplementation {

    private UnityAdsImplementation() {
    }

    /**
     * Ignores the options and makes no network request.
     */
    public static void load(final String placementId, UnityAdsLoadOptions options, final IUnityAdsLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(placementId)) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAds.UnityAdsLoadError.INVALID_ARGUMENT,
                        "empty placement id");
            } else {
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }
}
