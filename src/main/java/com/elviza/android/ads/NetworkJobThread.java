package com.elviza.android.ads;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Background thread that performs one network request, retries it on timeout and
 * hands the result to a remote response handler.
 */
abstract class NetworkJobThread extends Thread {

    private static final String TAG = "NetworkJobThread";
    private static final long TIMEOUT_MILLIS = 5000;

    private final WebServiceResult result = new WebServiceResult();
    private Timer timeoutTimer;
    private long startTime;            // start of the request, for the total time of the network call

    private int retryCounter; // number of retries so far
    private RemoteResponseHandler responseHandler; // a handler to handle the response
    private final String requestData; // the request data

    public NetworkJobThread(RemoteResponseHandler responseHandler, String requestData, int timeout) {
        this.responseHandler = responseHandler;
        this.requestData = requestData;
        // The result's response code carries the timeout until a response replaces it.
        result.setResponseCode(timeout);  // set timeout
    }

    /**
     * Implement from subclass for performing network IO
     * @param requestData the request data
     * @return the response data
     * @throws Exception any exceptions
     */
    public abstract String performRequest(String requestData) throws Exception;

    /**
     * Implement from subclass for handling the response data
     * @param responseData the response data
     * @param result the webservice result
     */
    public abstract void handleResponse(String responseData, WebServiceResult result);

    /**
     * Executes the network job
     */
    @Override
    public void run() {
        try {
            if (LVDOAdUtil.isLowMemory()) {
                ChocolateLogger.e(TAG, "low memory, do not attempt mediation");
                // Low memory gives up at once with status 2 and retry count 3, so no retry
                // follows.
                finishWithError(WebServiceResult.ERROR, 3, null);
                return;
            }

            // After two retries the job ends with status 1.
            if (retryCounter >= 2) {
                finishWithError(WebServiceResult.ERROR_NETWORK_TIMEOUT, 2, null);
                return;
            }

            if (!LVDOAdUtil.isInternetAvailable(Chocolate.getApplicationContext())) {
                finishWithError(WebServiceResult.ERROR_NETWORK_NOT_AVAILABLE, 2, null);
                return;
            }

            // Keeps the first attempt's start time across retries, so the logged total covers all
            // attempts.
            startTime = startTime == 0 ? System.currentTimeMillis() : startTime;
            startTimeoutTimer();
            String responseData = performRequest(requestData);
            if (responseHandler != null) {
                // The response is parsed only while a handler still waits; after finish it is
                // null.
                handleResponse(responseData, result);
            }

            // wait until the sdk has finished initializing
            while (ChocolateInternal.getInstance().isInitializing()) {
                try {
                    ChocolateLogger.w(TAG, "sdk is still initializing...");
                    Thread.sleep(64);
                } catch (InterruptedException e) {
                    break;
                }
            }

            // cancels the timeout timer
            // returns the result to the object which started the runnable
            finish();
        } catch (IOException e) {
            // IOExceptions are only logged: no result is delivered and the timeout timer keeps
            // running, so it may retry.
            ChocolateLogger.e(TAG, "NetworkHandler failed 1: " + e);
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "NetworkHandler failed 2: ", e);
            finishWithError(WebServiceResult.ERROR, 3, e);
        }
    }

    /**
     * Start the network job
     */
    public void startNetworkJob() {
        start();
    }


    /**
     * Finish with error
     *
     * @param status the result status
     * @param retryCount  the retry count
     * @param e  the exception
     */
    private void finishWithError(int status, int retryCount, Exception e) {
        result.setStatus(status);
        result.setRetryCount(retryCount);
        result.setException(e);
        finish();
    }

    /**
     * Retry the job
     */
    private void retryJob() {
        LVDOAdUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                retryCounter++;
                ChocolateLogger.d(TAG, "Retrying NetworkHandler retryCounter: " + retryCounter);
                // Reruns on a worker thread, not on this Thread, with the counter already raised.
                NetworkJobThread.this.run();
            }
        });
    }


    /**
     * Starts a timer that retries the job if it has not finished within the timeout.
     */
    private void startTimeoutTimer() {
        TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // Only a status of 4 counts as unfinished and triggers a retry.
                if(result.getStatus() != WebServiceResult.NO_RESULT) {
                    ChocolateLogger.d(TAG, "TimerTask web service finished already. Do nothing. " + result);
                    return;
                }
                ChocolateLogger.d(TAG, "TimerTask encountered timeout. Retry. " + result);
                retryJob();
            }
        };

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
        timeoutTimer.schedule(timeoutTask, TIMEOUT_MILLIS);
        ChocolateLogger.d(TAG, "TimerTask started " + result);
    }


    private synchronized void finish()  {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (responseHandler != null) {
            // The handler is cleared right after delivery, so a later finish delivers nothing.
            responseHandler.onHandleWebServiceResult(result);
        }

        ChocolateLogger.d(TAG, "finish()  result: " + result
                + "  Total time: " + (System.currentTimeMillis() - startTime)
                + " remoteResponseHandler: " + responseHandler);
        responseHandler = null;
    }

}
