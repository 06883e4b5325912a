// Stand-in for the iOSDialog library (not served by any registry): a plain dialog with a title,
// a subtitle and two buttons that call their listeners.
package com.gdacciaro.iOSDialog;

import android.app.Dialog;
import android.graphics.Typeface;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class iOSDialog extends Dialog {

    iOSDialog(iOSDialogBuilder b) {
        super(b.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(b.cancelable);
        LinearLayout root = new LinearLayout(b.context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        TextView title = new TextView(b.context);
        title.setText(b.title);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        TextView subtitle = new TextView(b.context);
        subtitle.setText(b.subtitle);
        root.addView(title);
        root.addView(subtitle);
        root.addView(button(b.positiveLabel, b.positiveListener, b.boldPositive));
        root.addView(button(b.negativeLabel, b.negativeListener, false));
        setContentView(root);
    }

    private Button button(String label, final iOSDialogClickListener listener, boolean bold) {
        Button button = new Button(getContext());
        button.setText(label);
        if (bold) {
            button.setTypeface(Typeface.DEFAULT_BOLD);
        }
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this);
            }
        });
        return button;
    }
}
