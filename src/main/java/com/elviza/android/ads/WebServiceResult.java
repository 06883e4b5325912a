/*
 * Mutable holder for the outcome of a web service call: a status code, a payload, an optional
 * exception, a response code and a retry count. toString turns the status into a readable name.
 */
package com.elviza.android.ads;

class WebServiceResult
{
    // Result status codes
    public static final int SUCCESS = 0;
    /**
     * Starts as NO_RESULT (4) until a caller sets a status.
     */
    private int status = WebServiceResult.NO_RESULT;
    /**
     * Untyped payload; readers of getData must cast it to whatever the producer stored.
     */
    private Object data = null;
    public static final int ERROR_NETWORK_TIMEOUT = 1;
    public static final int ERROR = 2;
    public static final int ERROR_NETWORK_NOT_AVAILABLE = 3;
    public static final int NO_RESULT = 4;
    public static final int ERROR_NETWORK_FAILED = 5;
    private Exception exception = null;
    /**
     * Stays 0 until setResponseCode is called.
     */
    private int responseCode = 0;
    /**
     * Defaults to 3 and can be changed through setRetryCount.
     */
    private int retryCount = 3;

    public WebServiceResult()
    {
    }

    public void setData(Object data)
    {
        this.data = data;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setResponseCode(int responseCode)
    {
        this.responseCode = responseCode;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public Object getData()
    {
        return data;
    }

    @Override
    public String toString()
    {
        switch (status)
        {
            case SUCCESS:
                return "WebServiceResult:SUCCESS";
            case ERROR_NETWORK_TIMEOUT:
                return "WebServiceResult:ERROR_NETWORK_TIMEOUT";
            case ERROR:
                return "WebServiceResult:ERROR";
            case ERROR_NETWORK_NOT_AVAILABLE:
                return "WebServiceResult:ERROR_NETWORK_NOT_AVAILABLE";
            case NO_RESULT:
                return "WebServiceResult:NO_RESULT";
            case ERROR_NETWORK_FAILED:
                return "WebServiceResult:ERROR_NETWORK_FAILED";
            // Any value outside 0–5, for example 7, prints as UNDEFINED.
            default:
                return "WebServiceResult:UNDEFINED";
        }
    }

    public void setException(Exception e)
    {
        exception = e;
    }

    public Exception getException()
    {
        return exception;
    }

    public int getStatus()
    {
        return status;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public void setRetryCount(int count)
    {
        retryCount = count;
    }
}
