/*
 * Downloads a VAST ad response on a background thread, follows its wrapper chain and reports the
 * outcome to a listener on the UI thread. load either replays the parser of a task already cached
 * under the same key or runs the task. doInBackground checks connectivity and calls
 * resolveWrappers, which calls fetchVast once per hop. These methods and the parser's wrapper
 * callback share state through fields: parser holds the latest response, wrapperUrl the last
 * reported wrapper target and originalXml the first body. The secureSource and networkAvailable
 * flags record failures that onPostExecute turns into error codes.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import org.xmlpull.v1.XmlPullParserException;

class ChocolateAdFetcherTask extends AsyncTask<String, Void, VASTXmlParser> {

    private String originalXml;
    /**
     * Key under which a successful task is stored by onPostExecute and looked up by load.
     */
    private String cacheKey = null;
    /**
     * Counts wrapper hops; it is incremented inside the loop condition of resolveWrappers.
     */
    private int wrapperDepth;
    private VASTXmlParser parser;
    private boolean secureSource = true;
    private boolean networkAvailable = true;
    /**
     * Set by the parser's wrapper callback in fetchVast and read by resolveWrappers for the next
     * hop.
     */
    private String wrapperUrl;
    private WeakReference<Context> contextRef;
    private VastXmlParserListener listener;

    private static final String TAG = "ChocolateAdFetcher";

    public ChocolateAdFetcherTask(Context context, String cacheKey, VastXmlParserListener listener) {
        contextRef = new WeakReference<>(context);
        this.listener = listener;
        wrapperDepth = 0;
        this.cacheKey = cacheKey;
    }

    /**
     * The wrapper loop only starts if the first response reported a wrapper URL. Because
     * wrapperDepth starts at 0 and the test is wrapperDepth++ <= 5, depths 0 to 5 pass and 6
     * fails, so at most six wrapper fetches follow. The result is the last parsed response, or
     * null when a hop yields no usable XML.
     */
    public VASTXmlParser resolveWrappers(String url) {
        parser = fetchVast(url);
        if (!TextUtils.isEmpty(wrapperUrl)) {
            VASTXmlParser vastWrapperXmlParser = parser;
            while (vastWrapperXmlParser != null && vastWrapperXmlParser.hasWrapper() && wrapperDepth++ <= 5) {
                LVDOAdUtil.log(TAG, "Inside vastWrapperXmlParser.hasWrapper()");
                // The same wrapperUrl field is fetched each pass; it only changes when the new
                // response reports its own wrapper. fetchVast makes parser the new response.
                VASTXmlParser wrapperParser = vastWrapperXmlParser;
                vastWrapperXmlParser = fetchVast(wrapperUrl);
                if (vastWrapperXmlParser != null) {
                    LVDOAdUtil.log(TAG, "wrapper media file url: " + parser.getMediaFileUrl());
                    // The wrapper's tracking events are merged into the response it leads to, so
                    // the inline ad at the end carries the trackers of every wrapper.
                    parser.addTrackingEvents(wrapperParser.getTrackingEvents());
                }
            }
        }
        return parser ;
    }

    @Override
    public VASTXmlParser doInBackground(String... urls) {
        try {
            VASTXmlParser vastParser = null;
            Context myContext = contextRef.get() ;
            // Offline means no fetch at all; the flag makes onPostExecute report code 2.
            if (LVDOAdUtil.isInternetAvailable(myContext)){
                vastParser = resolveWrappers(urls[0]);
            } else {
                 networkAvailable = false;
                 parser = null;
                 ChocolateLogger.e(TAG, "isNetworkAvailable : " + networkAvailable);
            }
            return vastParser;
        } catch (Throwable e) {
            parser = null;
            ChocolateLogger.e(TAG, "doInBackground failed : ", e);
            return null;
        }
    }

    @Override
    public void onPostExecute(VASTXmlParser xmlParser) {
        // deliver the result on the UI thread
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checks run in a fixed order and the first match wins: 2 for no network, 4 for a
                // plain http URL, 0 for no parser, 3 for a non-VPAID ad without a media file.
                if (!networkAvailable) {
                    listener.onFailed(2);
                    return;
                }
                if (!secureSource) {
                    listener.onFailed(4);
                    return;
                }
                if (parser == null) {
                    listener.onFailed(0);
                    return;
                }
                if (parser.getMediaFileUrl() == null && !parser.isVpaid) {
                    listener.onFailed(3);
                    return;
                }
                // For VPAID the parser's rawXml is replaced with the outermost response body, and
                // the stored copy is dropped.
                if (parser.isVpaid && originalXml != null) {
                    parser.rawXml = originalXml;
                    originalXml = null;
                }
                // Only successful tasks are cached, so a later load with the same key replays this
                // parser without fetching.
                ChocolateAdCache.putTask(cacheKey, ChocolateAdFetcherTask.this);
                ChocolateLogger.d(TAG, "Parsed vast response. isVpaid: " + parser.isVpaid);
                // xmlParser is what doInBackground returned, the same object resolveWrappers left
                // in parser.
                listener.onComplete(xmlParser);
            }
        });
    }




    /**
     * Returns the parsed response and also stores it in parser; every failure path nulls parser.
     */
    private VASTXmlParser fetchVast(String url) {
        ChocolateLogger.d(TAG, "ChocolateAdFetcher.backgroundVastFetch() " + url);

        String xml = null;
        try {
            // Returns without touching parser, so a previous hop's parser survives, but
            // secureSource makes onPostExecute fail with code 4 before parser is checked.
            if (url.startsWith("http:")) {
                secureSource = false;
                return null;
            }

            if (url.startsWith("https")) {
                HttpMessage httpMessage = new HttpMessage(url);
                xml = httpMessage.getString();
            } else {
                // Only four test tags are recognised here; any other non-https string leaves xml
                // null and so parser null.
                if (url.equals(ChocolateMediator.TEST_VAST_VPAID_TAG)) {
                    xml = LVDOAdUtil.readRawResource(contextRef.get(), R.raw.vast_vpaid);
                } else if (url.equals(ChocolateMediator.TEST_VAST_2_TAG)) {
                    xml = LVDOAdUtil.readRawResource(contextRef.get(), R.raw.vast2);
                } else if (url.equals(ChocolateMediator.TEST_VAST_EXTENSION_TAG)) {
                    xml = LVDOAdUtil.readRawResource(contextRef.get(), R.raw.vast_verifications_extension);
                } else if (url.equals(ChocolateMediator.TEST_VAST_4_TAG)) {
                    xml = LVDOAdUtil.readRawResource(contextRef.get(), R.raw.vast4);
                }
            }

            // Bodies of 32 characters or fewer count as no ad.
            if (xml != null && xml.length() > 32) {
                // keep the first (outermost) response
                if (originalXml == null) {
                    originalXml = xml;
                }
                // The listener records any wrapper URL the parser reports into wrapperUrl for
                // resolveWrappers to follow.
                parser = new VASTXmlParser(new VASTXmlParser.VASTWrapperListener() {
                    @Override
                    public void onVASTWrapperFound(String url) {
                        LVDOAdUtil.log(TAG, "Wrapper URL : " + url);
                        wrapperUrl = url;
                    }
                }, xml);
            } else {
                parser = null;
            }
            contextRef = null;
        } catch (SocketTimeoutException e) {
            parser = null;
            ChocolateLogger.e(TAG, "SocketTimeoutException : " + e.getMessage());
        } catch (XmlPullParserException e) {
            parser = null;
            ChocolateLogger.e(TAG, "XmlPullParserException : " + e.getMessage());
        } catch (IOException e) {
            parser = null;
            ChocolateLogger.e(TAG, "IOException : " + e.getMessage());
        } catch (Exception e) {
            parser = null;
            ChocolateLogger.e(TAG, "Exception : " + e.getMessage());
        }
        return parser;
    }

    /**
     * load vast url
     *
     * @param url url.
     */

    public void load(String url){

        // A cached task short-circuits the fetch: its parser is delivered on the UI thread and
        // this task is never executed.
        final ChocolateAdFetcherTask cachedTask = ChocolateAdCache.getTask(cacheKey);
        if (cachedTask != null) {
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(cachedTask.parser);
                }
            });
        } else {
            this.execute(url);
        }

    }


    /**
     * onFailed receives the numeric codes chosen in onPostExecute.
     */
    public interface VastXmlParserListener{
        void onComplete(VASTXmlParser parser);
        void onFailed(int errorCode);
    }


}
