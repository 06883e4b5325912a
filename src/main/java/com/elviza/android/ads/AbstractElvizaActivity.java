/*
 * Gives full-screen ad activities one helper that posts an Intent on the in-process
 * LocalBroadcastManager singleton, which hands it to matching receivers later on the main thread.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.content.Intent;

/**
 * Base of the mediators' full-screen ad screens: their events go out on the SDK's local broadcast
 * bus, where the mediator's receiver (Mediator.registerReceiver) hears them.
 */
public abstract class AbstractElvizaActivity extends Activity {

    protected void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
