// Stand-in for Google Mobile Ads' AdView: a banner that shows a plain label and reports its clicks.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // A load calls onAdLoaded but never onAdImpression or onAdOpened, and a click reports only
        // onAdClicked, where the SDK also reports the impression and opening.
        PlainAd.load(adUnitId, () -> {
            removeAllViews();
            addView(PlainAd.label(getContext(), adUnitId));
            setOnClickListener(v -> adListener.onAdClicked());
            adListener.onAdLoaded();
        }, error -> adListener.onAdFailedToLoad(error));
    }
}
