// Stand-in for the Nimbus SDK's NimbusAdManager: answers a request on the main looper with a bid for the position asked.
package com.valtator;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valtator.internal.NimbusTaskManager;
import com.valtator.openrtb.request.App;
import com.valtator.render.Renderer;
import com.valtator.request.NimbusRequest;
import com.valtator.request.NimbusResponse;

public class NimbusAdManager {
    public interface Listener extends Renderer.Listener, NimbusError.Listener {
        void onAdResponse(NimbusResponse response);
    }

    public static void setApp(App app) {
        Nimbus.log(Log.INFO, "Requests are made for " + app.bundle);
    }

    public void makeRequest(Context context, NimbusRequest request, Listener listener) {
        NimbusTaskManager.getMain().post(() -> {
            if (TextUtils.isEmpty(request.position)) {
                listener.onError(new NimbusError(NimbusError.ErrorType.NO_BID, "No bid for an empty position", null));
            } else {
                listener.onAdResponse(new NimbusResponse(request));
            }
        });
    }
}
