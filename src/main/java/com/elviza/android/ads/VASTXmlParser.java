package com.elviza.android.ads;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads one VAST document (2, 3 or 4): its first media file, its tracking events, and the tag URI
 * of a wrapper, which it hands to the listener.
 */
class VASTXmlParser {
    public boolean isVpaid;
    public String rawXml;
    private String mediaFileUrl;
    private boolean wrapper;
    private final List<Tracking> trackingEvents = new ArrayList<>();

    public interface VASTWrapperListener {
        void onVASTWrapperFound(String url);
    }

    public VASTXmlParser(VASTWrapperListener listener, String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "MediaFile":
                    boolean vpaid = "VPAID".equalsIgnoreCase(parser.getAttributeValue(null, "apiFramework"));
                    String url = parser.nextText().trim();
                    if (mediaFileUrl == null) {
                        mediaFileUrl = url;
                        isVpaid = vpaid;
                    }
                    break;
                case "Tracking":
                    trackingEvents.add(new Tracking(parser.getAttributeValue(null, "event"),
                            parser.getAttributeValue(null, "offset"), parser.nextText().trim()));
                    break;
                case "VASTAdTagURI":
                    wrapper = true;
                    listener.onVASTWrapperFound(parser.nextText().trim());
                    break;
                default:
                    break;
            }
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

    public List<Tracking> getTrackingEvents() {
        return trackingEvents;
    }

    public void addTrackingEvents(List<Tracking> events) {
        trackingEvents.addAll(events);
    }
}
