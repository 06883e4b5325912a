// Stand-in for Audience Network's AdView: a plain banner view, loaded by placement id.
package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
    private final String placementId;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public LoadAdConfig<AdListener> buildLoadAdConfig() {
        return new LoadAdConfig<>();
    }

    /**
     * Unlike Audience Network, nothing is fetched: PlainAd.answer decides the load, and destroy
     * here only drops the click listener.
     */
    public void loadAd(LoadAdConfig<AdListener> config) {
        PlainAd.answer(this, config.listener, () -> PlainAd.view(this, this, config.listener));
    }

    @Override
    public void destroy() {
        setOnClickListener(null);
    }
}
