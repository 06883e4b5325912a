// Stand-in for the Pangle SDK's express (banner) ad: renders a plain view that reports its clicks.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

public class TTNativeExpressAd {

    private final Context context;
    private final String codeId;
    private final float width;
    private final float height;
    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(Context context, String codeId, float width, float height) {
        this.context = context;
        this.codeId = codeId;
        this.width = width;
        this.height = height;
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void render() {
        View view = PlainAd.view(context, codeId);
        view.setOnClickListener(v -> listener.onAdClicked(v, 0));
        // Render always succeeds at once, and onAdShow never comes, unlike the real ad's.
        listener.onRenderSuccess(view, width, height);
    }
}
