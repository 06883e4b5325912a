/*
 * Parses once, in the constructor. A single pull-parser pass over the XML string dispatches on
 * start-tag names and fills the fields; it then builds vpaidData and, if a VASTAdTagURI was seen,
 * hands that URL to the listener before the constructor returns. Impression, ClickTracking and
 * Tracking elements share one list, told apart by integer code, so every lookup filters that list.
 * addTrackingEvents, setMediaFileUrl and setSkipOffset let a caller change the results afterwards.
 * The parsed result travels as a Parcelable; the listener is not kept.
 */
package com.elviza.android.ads;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import com.iab.omid.library.chocolateplatform.adsession.VerificationScriptResource;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one VAST 2, 3 or 4 document, inline or wrapper. Every pixel (impression, click tracking and
 * the linear tracking events) is kept as a Tracking with an event code, so merging a wrapper's
 * tracking events carries all of its pixels. Verifications are read from AdVerifications and from
 * the VAST 3 AdVerifications extension alike.
 */
public class VASTXmlParser implements Parcelable {

    /**
     * eventCode never returns 0 or 1, so impression and click pixels cannot be mistaken for linear
     * events in the shared list.
     */
    private static final int IMPRESSION = 0;
    private static final int CLICK_TRACKING = 1;
    /**
     * eventCode returns this same value for "progress", so getProgressTrackings can pick those
     * Trackings out by code.
     */
    private static final int PROGRESS = 14;

    /**
     * Set when any MediaFile declares apiFramework VPAID, compared case-insensitively; a VPAID
     * file never becomes mediaFileUrl.
     */
    public boolean isVpaid;
    /**
     * The XML exactly as passed in, kept alongside the parsed fields.
     */
    public String rawXml;
    /** For a VPAID ad, what the VPAID player loads: {"url", "adParameters", "clickThrough"} as JSON. */
    public String vpaidData;

    /**
     * The first non-VPAID MediaFile in document order; later ones are read but not kept.
     */
    private String mediaFileUrl;
    /**
     * Each ClickThrough overwrites the previous one, so the last one in the document wins.
     */
    private String clickThroughUrl;
    /**
     * Read raw from every Linear start tag, so the last Linear decides. A Linear without
     * skipoffset leaves null even if an earlier Linear had a value.
     */
    private String skipOffset;
    /**
     * True only when a VASTAdTagURI was found.
     */
    private boolean wrapper;
    /**
     * Holds the parsed trackers in document order, followed by whatever addTrackingEvents appends.
     */
    private ArrayList<Tracking> trackingEvents = new ArrayList<>();
    /** vendor, script URL and parameters of each verification. */
    private ArrayList<String[]> adVerifications = new ArrayList<>();

    /**
     * Called at most once, from inside the constructor, with the text of the last VASTAdTagURI.
     */
    public interface VASTWrapperListener {
        void onVASTWrapperFound(String url);
    }

    /**
     * The listener is used only when the document holds a VASTAdTagURI, so it may be null for
     * inline documents. Malformed XML surfaces as XmlPullParserException, and an IOException is
     * converted to that same type.
     */
    public VASTXmlParser(VASTWrapperListener listener, String xml) throws XmlPullParserException {
        rawXml = xml;
        String vpaidUrl = null;
        String adParameters = null;
        String wrapperUrl = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        try {
            // Only start tags are acted on. nextText leaves the parser on the element's end tag,
            // so next() then moves past it.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "Impression":
                        // Each Impression becomes its own Tracking with one URL and no offset, and
                        // ClickTracking works the same way.
                        trackingEvents.add(new Tracking(IMPRESSION, null, parser.nextText().trim()));
                        break;
                    case "ClickTracking":
                        trackingEvents.add(new Tracking(CLICK_TRACKING, null, parser.nextText().trim()));
                        break;
                    case "Tracking":
                        // Verification trackers (verificationNotExecuted) have no code and are left out.
                        int event = eventCode(parser.getAttributeValue(null, "event"));
                        String offset = parser.getAttributeValue(null, "offset");
                        // The text is read before the code is checked, so an unknown event's
                        // element is consumed and then skipped rather than kept.
                        String url = parser.nextText().trim();
                        if (event >= 0) {
                            trackingEvents.add(new Tracking(event, offset, url));
                        }
                        break;
                    case "ClickThrough":
                        clickThroughUrl = parser.nextText().trim();
                        break;
                    case "Linear":
                        skipOffset = parser.getAttributeValue(null, "skipoffset");
                        break;
                    case "MediaFile":
                        // The attribute is checked before nextText because attributes can only be
                        // read while the parser sits on the start tag.
                        boolean vpaid = "VPAID".equalsIgnoreCase(parser.getAttributeValue(null, "apiFramework"));
                        String mediaUrl = parser.nextText().trim();
                        // When there are several VPAID files, the last one's URL is used.
                        if (vpaid) {
                            isVpaid = true;
                            vpaidUrl = mediaUrl;
                        } else if (mediaFileUrl == null) {
                            mediaFileUrl = mediaUrl;
                        }
                        break;
                    case "AdParameters":
                        // As with VASTAdTagURI below, a later element overwrites an earlier one.
                        adParameters = parser.nextText().trim();
                        break;
                    case "VASTAdTagURI":
                        wrapperUrl = parser.nextText().trim();
                        break;
                    case "Verification":
                        // Each Verification opens a new vendor, URL and parameters entry. The
                        // JavaScriptResource and VerificationParameters that follow fill slots 1
                        // and 2 of the newest entry, so they belong to the Verification opened
                        // last.
                        adVerifications.add(new String[]{parser.getAttributeValue(null, "vendor"), null, null});
                        break;
                    case "JavaScriptResource":
                        adVerifications.get(adVerifications.size() - 1)[1] = parser.nextText().trim();
                        break;
                    case "VerificationParameters":
                        adVerifications.get(adVerifications.size() - 1)[2] = parser.nextText().trim();
                        break;
                }
            }
        } catch (IOException e) {
            // Keeps callers down to one exception type; the message is the IOException's toString.
            throw new XmlPullParserException(e.toString());
        }
        if (isVpaid) {
            // JSONObject.quote escapes and wraps each value, so quotes or backslashes in a URL
            // stay inside their string; for example, a"b becomes "a\"b". VPAIDPlayer.loadAd
            // splices the result as an object literal into a JavaScript call.
            vpaidData = "{\"url\":" + JSONObject.quote(vpaidUrl) + ",\"adParameters\":" + JSONObject.quote(adParameters)
                    + ",\"clickThrough\":" + JSONObject.quote(clickThroughUrl) + "}";
        }
        // The listener runs last, after every field and vpaidData are set and after wrapper is
        // already true.
        if (wrapperUrl != null) {
            wrapper = true;
            listener.onVASTWrapperFound(wrapperUrl);
        }
    }

    /**
     * Maps names to codes case-sensitively, and aliases share a code: fullscreen and playerExpand
     * give 11, close and closeLinear give 12. An unknown or missing name gives -1, which the
     * caller drops.
     */
    private static int eventCode(String event) {
        switch (event == null ? "" : event) {
            case "start": return 2;
            case "firstQuartile": return 3;
            case "midpoint": return 4;
            case "thirdQuartile": return 5;
            case "complete": return 6;
            case "pause": return 9;
            case "resume": return 10;
            case "fullscreen": case "playerExpand": return 11;
            case "close": case "closeLinear": return 12;
            case "skip": return 13;
            case "progress": return PROGRESS;
            case "exitFullscreen": case "playerCollapse": return 16;
            default: return -1;
        }
    }

    public boolean hasWrapper() {
        return wrapper;
    }

    public String getMediaFileUrl() {
        return mediaFileUrl;
    }

    public void setMediaFileUrl(String mediaFileUrl) {
        this.mediaFileUrl = mediaFileUrl;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public String getSkipOffset() {
        return skipOffset;
    }

    public void setSkipOffset(String skipOffset) {
        this.skipOffset = skipOffset;
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<Tracking> getTrackingEvents() {
        return trackingEvents;
    }

    /**
     * Appends without removing duplicates, so a URL present in both lists is returned twice by
     * getEventTrackers. A null list throws NullPointerException.
     */
    public void addTrackingEvents(List<Tracking> events) {
        trackingEvents.addAll(events);
    }

    /**
     * Flattens the URLs of every Tracking with the given code, in list order. An unused code
     * yields an empty list, never null.
     */
    public List<String> getEventTrackers(int event) {
        List<String> urls = new ArrayList<>();
        for (Tracking tracking : trackingEvents) {
            if (tracking.getEvent() == event) {
                for (String url : tracking.getTrackingUrls()) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    /**
     * Returns whole Trackings rather than URLs so that each offset travels with its event, ready
     * for parseOffset to turn into seconds.
     */
    public List<Tracking> getProgressTrackings() {
        List<Tracking> progress = new ArrayList<>();
        for (Tracking tracking : trackingEvents) {
            if (tracking.getEvent() == PROGRESS) {
                progress.add(tracking);
            }
        }
        return progress;
    }

    public List<String> getImpressionTrackers() {
        return getEventTrackers(IMPRESSION);
    }

    public List<String> getClickTrackers() {
        return getEventTrackers(CLICK_TRACKING);
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<String[]> getAdVerifications() {
        return adVerifications;
    }

    /**
     * Builds one OMID resource per entry whose script URL parses. An entry with a malformed URL is
     * logged and skipped, and the rest are still returned.
     */
    public List<VerificationScriptResource> getVerificationScriptResources() {
        List<VerificationScriptResource> resources = new ArrayList<>();
        for (String[] verification : adVerifications) {
            try {
                resources.add(VerificationScriptResource.createVerificationScriptResourceWithParameters(
                        verification[0], new URL(verification[1]), verification[2]));
            } catch (MalformedURLException e) {
                ChocolateLogger.e("VASTXmlParser", "verification script URL: " + verification[1]);
            }
        }
        return resources;
    }

    /**
     * Seconds into a video of the given duration (seconds) for an offset written HH:MM:SS(.mmm) or
     * NN%; -1 when the offset is missing or written otherwise.
     */
    public int parseOffset(int duration, String offset) {
        try {
            if (offset.endsWith("%")) {
                return (int) (duration * Float.parseFloat(offset.substring(0, offset.length() - 1)) / 100);
            }
            String[] parts = offset.split(":");
            return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + (int) Float.parseFloat(parts[2]);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Always -1; the parsed document plays no part.
     */
    public float getPriceCPM() {
        return -1;
    }

    /**
     * Always 0.
     */
    public int getPriorityLevel() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    private VASTXmlParser(Parcel in) {
        isVpaid = in.readInt() == 1;
        rawXml = in.readString();
        vpaidData = in.readString();
        mediaFileUrl = in.readString();
        clickThroughUrl = in.readString();
        skipOffset = in.readString();
        wrapper = in.readInt() == 1;
        trackingEvents = (ArrayList<Tracking>) in.readSerializable();
        adVerifications = (ArrayList<String[]>) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isVpaid ? 1 : 0);
        dest.writeString(rawXml);
        dest.writeString(vpaidData);
        dest.writeString(mediaFileUrl);
        dest.writeString(clickThroughUrl);
        dest.writeString(skipOffset);
        dest.writeInt(wrapper ? 1 : 0);
        // Serializing an ArrayList needs every element to be serializable, and both Tracking and
        // String arrays are.
        dest.writeSerializable(trackingEvents);
        dest.writeSerializable(adVerifications);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable; createFromParcel goes through the private Parcel constructor.
     */
    public static final Creator<VASTXmlParser> CREATOR = new Creator<VASTXmlParser>() {
        @Override
        public VASTXmlParser createFromParcel(Parcel in) {
            return new VASTXmlParser(in);
        }

        @Override
        public VASTXmlParser[] newArray(int size) {
            return new VASTXmlParser[size];
        }
    };
}
