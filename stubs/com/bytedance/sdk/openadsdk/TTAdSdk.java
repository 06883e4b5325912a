// Stand-in for the Pangle SDK's entry point (com.bytedance.sdk.openadsdk): init succeeds on the
// main looper and hands out the ad manager.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdSdk {

    private static boolean initSuccess;

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    /**
     * The config is never read and fail is never called, unlike the real init.
     */
    public static void init(Context context, TTAdConfig config, InitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initSuccess = true;
            callback.success();
        });
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static void setCoppa(int coppa) {
        // Plain ads are served to every audience, so the flag changes nothing here.
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }
}
