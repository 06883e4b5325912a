/*
 * Runs doInBackground on a new thread for each execute call, then delivers its result to
 * onPostExecute through LVDOAdUtil.runOnUiThread.
 */
package com.elviza.android.ads;

public abstract class AsyncTask<Params, Result> {

    public abstract Result doInBackground(Params ...params);

    /**
     * Each call starts a separate thread, so two calls run doInBackground twice, concurrently.
     */
    public final void execute(final Params ...params) {
        Thread t = new Thread() {
            @Override
            public void run() {
                postResult(doInBackground(params));
            }
        };
        t.start();
    }

    public void onPostExecute(Result result) {

    }

    private void postResult(final Result result) {
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPostExecute(result);
            }
        });
    }



}
