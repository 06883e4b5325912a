/*
 * Callback handed the WebServiceResult of a finished network job.
 */
package com.elviza.android.ads;

/**
 * Receives the result of a NetworkJobThread.
 */
interface RemoteResponseHandler {
    void onHandleWebServiceResult(WebServiceResult webServiceResult);
}
