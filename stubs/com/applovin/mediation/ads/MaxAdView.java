// Stand-in for the AppLovin MAX banner view: a plain coloured view that shows the network's name and
// the ad unit, loads on the main looper, reports the ad displayed once it loads, and reports a click
// when clicked.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

public class MaxAdView extends TextView {

    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }

    // the stand-in's view looks the same in every format; the caller lays it out
    public MaxAdView(String adUnitId, MaxAdFormat adFormat, Activity activity) {
        this(adUnitId, activity);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    // the stand-in loads only when asked, so there is no refresh to stop
    public void stopAutoRefresh() {
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                listener.onAdLoadFailed(adUnitId, new MaxError(204));
                return;
            }
            MaxAd ad = new MaxAd(adUnitId);
            setText(ad.toString());
            setOnClickListener(v -> listener.onAdClicked(ad));
            listener.onAdLoaded(ad);
            listener.onAdDisplayed(ad);
        });
    }

    // the ad's own colour, drawn over whatever background the app gives the view
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0, 90, 160));
        super.onDraw(canvas);
    }

    /**
     * This only drops the click handler, where the real destroy also releases the loaded ad.
     */
    public void destroy() {
        setOnClickListener(null);
    }
}
