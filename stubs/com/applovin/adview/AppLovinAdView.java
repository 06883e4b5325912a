// Stand-in for AppLovin's banner view: a plain coloured view that shows the network's name and the
// zone, reports the ad displayed once it loads, and reports a click when clicked.
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends TextView {

    private final String zoneId;
    private AppLovinAdLoadListener loadListener;
    private AppLovinAdClickListener clickListener;
    private AppLovinAdDisplayListener displayListener;

    // the stand-in's view looks the same at every size; the caller lays it out
    public AppLovinAdView(AppLovinAdSize adSize, String zoneId, Context context) {
        super(context);
        this.zoneId = zoneId;
        setBackgroundColor(Color.rgb(0, 90, 160));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }

    public AppLovinAdView(AppLovinAdSize adSize, Context context) {
        this(adSize, null, context);
    }

    public void setAdLoadListener(AppLovinAdLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setAdClickListener(AppLovinAdClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener displayListener) {
        this.displayListener = displayListener;
    }

    /**
     * Unlike AppLovin's view, which loads and shows ads with no listeners set, this stub calls all
     * three listeners without a null check, so each must be set first. It also reports the ad
     * displayed as soon as the ad arrives.
     */
    public void loadNextAd() {
        AppLovinSdk.getInstance(getContext()).getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                setText(ad.toString());
                setOnClickListener(v -> clickListener.adClicked(ad));
                loadListener.adReceived(ad);
                displayListener.adDisplayed(ad);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                loadListener.failedToReceiveAd(errorCode);
            }
        });
    }

    public void destroy() {
        setOnClickListener(null);
    }

    // the stand-in never refreshes, so pausing and resuming have nothing to hold
    public void pause() {
    }

    public void resume() {
    }
}
