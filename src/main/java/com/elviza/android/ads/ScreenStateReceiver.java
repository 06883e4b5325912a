/*
 * Hands each received broadcast intent to ChocolateJobIntentService and starts TrackingManager,
 * catching any Throwable so a failure is logged instead of escaping onReceive.
 */
package com.elviza.android.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenStateReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ChocolateLogger.d(TAG, "action: " + intent.getAction());
            ChocolateJobIntentService.enqueueWork(context, intent);
            TrackingManager.startAsync(context);
        } catch(Throwable tr) {
            ChocolateLogger.e(TAG, "onReceive failed: ", tr);
        }
    }
}
