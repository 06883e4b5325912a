// Stand-in for a HyprMX full-screen placement: loads on the main looper and shows a plain full-screen dialog.
package com.hyprmx.android.sdk.placement;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Placement {

    private final Context context;
    private final String name;
    private PlacementListener listener;
    private boolean adAvailable;

    public Placement(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlacementType getType() {
        // Always REWARDED here, where the real placement reports its configured type.
        return PlacementType.REWARDED;
    }

    public void setPlacementListener(PlacementListener listener) {
        this.listener = listener;
    }

    public boolean isAdAvailable() {
        return adAvailable;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Available whenever the name is non-empty, with no network request.
            adAvailable = !TextUtils.isEmpty(name);
            if (adAvailable) {
                listener.onAdAvailable(this);
            } else {
                listener.onAdNotAvailable(this);
            }
        });
    }

    public void showAd() {
        adAvailable = false;
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(0x30, 0x1a, 0x60));
        TextView title = new TextView(context);
        title.setText("HyprMX");
        title.setTextColor(Color.WHITE);
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        root.addView(title);
        root.addView(close);
        dialog.setContentView(root);
        // Closing reports the ad as finished however soon the dialog is dismissed.
        dialog.setOnDismissListener(d -> listener.onAdClosed(this, true));
        dialog.show();
        listener.onAdStarted(this);
    }
}
