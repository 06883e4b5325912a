package com.synolix.xciptv.bootcomplete;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import np.dcc.protect.EntryPoint;

/**
 * Gets its broadcasts on the main thread, so onReceive must return quickly.
 */
public class BootCompleteReceiver extends BroadcastReceiver {
    // Binds the native implementation of this class's methods.
    static { EntryPoint.stub(235); }
    /**
     * The body is native, so it only links after the static block above has bound it.
     */
    @Override
    public final native void onReceive(Context context, Intent intent);
}
