package com.elviza.android.ads;

import android.content.Context;
import android.content.Intent;

/**
 * @deprecated do not use
 */
@Deprecated
class ChocolateJobIntentService {

    /**
     * Not read by any member here.
     */
    private static final int JOB_ID = 1000;

    public ChocolateJobIntentService() {

    }

    /**
     * @deprecated do not use
     */
    @Deprecated
    public void onHandleWork(Intent intent) {

    }

    /**
     * @deprecated do not use
     */
    @Deprecated
    public static void enqueueWork(Context context, Intent work) {

    }
}
