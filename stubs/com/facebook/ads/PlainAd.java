// Stand-in base for the Audience Network ads here: the load answer, the plain ad view and the full-screen dialog.
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

abstract class PlainAd<L extends AdListener> implements Ad {
    private final Context context;
    private final String placementId;
    L listener;
    private boolean loaded;
    private Dialog dialog;

    PlainAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public LoadAdConfig<L> buildLoadAdConfig() {
        return new LoadAdConfig<>();
    }

    public void loadAd(LoadAdConfig<L> config) {
        listener = config.listener;
        answer(this, listener, () -> loaded = true);
    }

    /** Opens a loaded ad in a full-screen dialog whose close button closes it and runs close. */
    boolean open(Runnable close) {
        if (!loaded) {
            return false;
        }
        loaded = false;
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        Button button = new Button(context);
        button.setText("Close");
        button.setOnClickListener(v -> {
            dialog.dismiss();
            close.run();
        });
        root.addView(button);
        root.addView(view(new TextView(context), this, listener), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setCancelable(false);
        dialog.setContentView(root);
        dialog.show();
        return true;
    }

    @Override
    public void destroy() {
        loaded = false;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** Answers a load on the main looper: an empty placement id gets no fill. */
    static void answer(Ad ad, AdListener listener, Runnable loaded) {
        // Unlike Audience Network, no request leaves the device. The answer is always posted to
        // the main looper, so it comes after loadAd returns, and only an empty placement id fails.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(ad.getPlacementId())) {
                listener.onError(ad, new AdError("No fill"));
            } else {
                loaded.run();
                listener.onAdLoaded(ad);
            }
        });
    }

    /** Shows the network's name and the placement id; reports a click when clicked and the impression when first shown. */
    static <V extends TextView> V view(V view, Ad ad, AdListener listener) {
        view.setText("Audience Network\n" + ad.getPlacementId());
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF1565C0);
        view.setOnClickListener(v -> listener.onAdClicked(ad));
        // The impression is logged the first time the view is attached to a window, whether or not
        // it is on screen. Audience Network waits until the ad is actually visible.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                listener.onLoggingImpression(ad);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return view;
    }
}
