// Stand-in for the Unity Ads SDK's entry point: initialises at once and shows a plain full-screen dialog
// whose text reports a click.
package com.unity3d.ads;

import android.app.Activity;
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

public final class UnityAds {

    private static boolean initialized;

    public enum UnityAdsInitializationError {
    }

    public enum UnityAdsLoadError {
        INVALID_ARGUMENT
    }

    public enum UnityAdsShowError {
        INVALID_ARGUMENT
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED
    }

    private UnityAds() {
    }

    public static void setDebugMode(boolean debugMode) {
        // The stand-in writes no debug output.
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String gameId, boolean testMode,
            final IUnityAdsInitializationListener listener) {
        // Completes on the next main-loop turn and never fails, and the game id and test mode are
        // ignored, unlike the real SDK.
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onInitializationComplete();
        });
    }

    public static void show(Activity activity, final String placementId, final IUnityAdsShowListener listener) {
        // Shows even if the placement was never loaded, and only an empty id fails.
        if (TextUtils.isEmpty(placementId)) {
            listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.INVALID_ARGUMENT, "empty placement id");
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.DKGRAY);
        TextView name = new TextView(activity);
        name.setText("Unity Ads");
        name.setTextColor(Color.WHITE);
        name.setOnClickListener(v -> listener.onUnityAdsShowClick(placementId));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        root.addView(name);
        root.addView(close);
        dialog.setContentView(root);
        // Always reports COMPLETED, even when the dialog is closed at once, where the real SDK can
        // report SKIPPED.
        dialog.setOnDismissListener(d -> listener.onUnityAdsShowComplete(placementId,
                UnityAdsShowCompletionState.COMPLETED));
        dialog.show();
        listener.onUnityAdsShowStart(placementId);
    }
}
