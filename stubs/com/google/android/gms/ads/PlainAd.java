// Part of the Google Mobile Ads stand-in: the plain ad its classes share (load answer, label, full-screen dialog).
package com.google.android.gms.ads;

import android.app.Activity;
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

import java.util.function.Consumer;

public abstract class PlainAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;
    private boolean immersiveMode;

    protected PlainAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setImmersiveMode(boolean immersiveMode) {
        this.immersiveMode = immersiveMode;
    }

    /**
     * Answers on the main looper after the call returns: an empty ad unit id is an invalid request.
     */
    protected static void load(String adUnitId, Runnable loaded, Consumer<LoadAdError> failed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                failed.accept(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: no ad unit id"));
            } else {
                loaded.run();
            }
        });
    }

    static TextView label(Context context, String adUnitId) {
        TextView label = new TextView(context);
        label.setBackgroundColor(Color.rgb(26, 115, 232));
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setText("Google Mobile Ads\n" + adUnitId);
        return label;
    }

    /**
     * A full-screen dialog with the label and a close button; the reward, if any, comes before the
     * dismissal.
     */
    protected void show(Activity activity, Runnable reward) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(label(activity, adUnitId), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        layout.addView(close);
        dialog.setContentView(layout);
        if (immersiveMode) {
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        // The reward runs on every dismissal, however soon Close is pressed, unlike the SDK, which
        // rewards only an ad that was watched.
        dialog.setOnDismissListener(d -> {
            if (reward != null) {
                reward.run();
            }
            callback.onAdDismissedFullScreenContent();
        });
        dialog.show();
        // Showing and the impression are reported right after the dialog is shown, not once the
        // SDK would count it as seen.
        callback.onAdShowedFullScreenContent();
        callback.onAdImpression();
    }
}
