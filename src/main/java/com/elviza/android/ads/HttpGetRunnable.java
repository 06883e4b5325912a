package com.elviza.android.ads;

/**
 * 
 * Requests a tracking url and notifies the queue manager when done.
 *
 */
class HttpGetRunnable implements Runnable {

	private final static String TAG="AdTrackerThread";

	private WorkQueueManager queueManager;

	private String url;

	private String insecureResponse;

	/**
	 * Constructor for {@link HttpGetRunnable}.
	 * 
	 * @param queueManager = Object of WorkQueueManager to keep reference of queue.
	 * @param url = Impression or click url to hit
	 * @param insecureResponse = response body that marks an insecure connection
	 */
	public HttpGetRunnable(WorkQueueManager queueManager,String url,String insecureResponse) {
		this.queueManager=queueManager;
		this.url = url;
		this.insecureResponse = insecureResponse;
	}

	@Override
	public void run() {
        String response = null;
		ChocolateLogger.d(TAG, "Start Process Command Url : "+url);
        // Any Throwable is caught so the code below always runs and the queue manager is told the
        // work ended.
        try {
            response = new HttpMessage(url).getString();

            if(response != null){
            	// An insecure reply is only logged; the request counts as finished like any other.
            	if(response.equalsIgnoreCase(insecureResponse)){
            		ChocolateLogger.e(TAG, "Attempting insecure url connection..." + url);
            	}
            }
        } catch(Throwable exp){
        	ChocolateLogger.e(TAG, "Throwable : " + exp);
		}
		ChocolateLogger.d(TAG, "End Process Command...");
		// Called on every path, including failure, so the queue can stop once it has no work left.
		queueManager.shutdownIfIdle();
	}
}
