/*
 * Fires tracking URLs as HTTP GET requests on a worker thread, and the caller never waits for or
 * sees a result. track schedules dispatch, which calls fireUrls on this helper. Each URL is first
 * passed through ChocolateAdUrlBuilder.finishUrl with the stored context.
 */
package com.elviza.android.ads;

import android.content.Context;

class VASTTrackerHelper {

    private static final String LOG_TAG = "VASTTrackerHelper";
    private Context context;

    public VASTTrackerHelper(Context ctx) {
        this.context = ctx;
    }


    public void track(final String... urls) {
        // run fire and forget on a worker thread
        LVDOAdUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                dispatch(VASTTrackerHelper.this, urls);
            }
        });
    }

    public static Void dispatch(VASTTrackerHelper vastTrackerHelper, String[] urls) {
        return vastTrackerHelper.fireUrls(urls);
    }

    private Void fireUrls(String... urls) {

        // A null or empty array does nothing and sends no requests.
        if(urls == null || urls.length <= 0) {
            return null;
        } else {
            LVDOAdUtil.log(LOG_TAG,"Tracker URL Size : "+ urls.length);
        }

        for (String trackerUrl : urls) {
            // A failure on one URL is logged, and the loop goes on with the remaining URLs.
            try {
                LVDOAdUtil.executeHttpGet(ChocolateAdUrlBuilder.finishUrl(trackerUrl, context), "chocolate", null);
            } catch (Exception e) {
                LVDOAdUtil.log(LOG_TAG,"Tracker Exception : "+ e);
            }
        }
        return null;
    }

}
