// Part of the Pangle SDK stand-in: the plain view of an ad and the plain full-screen dialog.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

class PlainAd {

    static final int COLOR = Color.rgb(0x1F, 0x4E, 0x8C);

    static TextView view(Context context, String codeId) {
        TextView view = new TextView(context);
        view.setBackgroundColor(COLOR);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setText("Pangle\n" + codeId);
        return view;
    }

    static void show(Activity activity, String codeId, View.OnClickListener click,
                     DialogInterface.OnDismissListener close) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView ad = view(activity, codeId);
        ad.setOnClickListener(click);
        root.addView(ad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button button = new Button(activity);
        button.setText("Close");
        button.setOnClickListener(v -> dialog.dismiss());
        root.addView(button);
        dialog.setContentView(root);
        dialog.setOnDismissListener(close);
        dialog.show();
    }
}
