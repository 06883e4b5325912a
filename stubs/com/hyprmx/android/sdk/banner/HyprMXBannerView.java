// Stand-in for HyprMX's banner: a plain coloured view with the network's name and the placement name.
package com.hyprmx.android.sdk.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hyprmx.android.sdk.core.HyprMXErrors;

public class HyprMXBannerView extends TextView {

    private final String placementName;
    private HyprMXBannerListener listener;

    public HyprMXBannerView(Context context, AttributeSet attrs, String placementName, HyprMXBannerSize adSize) {
        super(context, attrs);
        this.placementName = placementName;
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0x30, 0x1a, 0x60));
        setTextColor(Color.WHITE);
        setText("HyprMX\n" + placementName);
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked(this);
            }
        });
    }

    public void setListener(HyprMXBannerListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Fails only for an empty placement name and fills otherwise with no network request,
            // unlike the real SDK.
            if (TextUtils.isEmpty(placementName)) {
                listener.onAdFailedToLoad(this, HyprMXErrors.NO_FILL);
            } else {
                listener.onAdLoaded(this);
            }
        });
    }

    public void cleanup() {
        // A cleaned-up banner reports nothing more until a listener is set again.
        listener = null;
    }
}
