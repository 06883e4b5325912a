/*
 * Parses VAST documents and checks what the parser exposes: media and click-through URLs,
 * impression, click and event trackers, skip and progress offsets, ad verifications, VPAID data,
 * and its Parcel form. Wrapper tags are reported during construction through the listener,
 * collected in wrapperUrls; a wrapper's trackers are merged into the inline parser with
 * addTrackingEvents. The numbers passed to getEventTrackers pick an event: 3 to 5 are the
 * quartiles, 11 to 13 playerExpand, closeLinear and skip.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class VASTXmlParserTest {

    /**
     * Every tracker URL in the fixtures starts with this prefix and ends with the ad name and
     * event, so expected values are built from it.
     */
    private static final String TRACK = "https://ads.example/track?ad=";

    /**
     * Holds the wrapper URLs the parser reported; each test has its own instance, so the list
     * starts empty.
     */
    private final List<String> wrapperUrls = new ArrayList<>();

    private VASTXmlParser parse(String xml) throws Exception {
        // The parser works inside the constructor, so wrapper URLs are already in the list when
        // parse returns.
        return new VASTXmlParser(new VASTXmlParser.VASTWrapperListener() {
            @Override
            public void onVASTWrapperFound(String url) {
                wrapperUrls.add(url);
            }
        }, xml);
    }

    private VASTXmlParser parseRaw(int id) throws Exception {
        // The \A delimiter makes the whole UTF-8 resource one token, so next() returns the full
        // XML.
        return parse(new Scanner(RuntimeEnvironment.getApplication().getResources().openRawResource(id), "UTF-8")
                .useDelimiter("\\A").next());
    }

    @Test
    public void inlineVast2() throws Exception {
        VASTXmlParser vast = parseRaw(R.raw.vast2);

        assertFalse(vast.hasWrapper());
        assertFalse(vast.isVpaid);
        assertEquals("https://ads.example/media/ad.mp4", vast.getMediaFileUrl());
        assertEquals("https://ads.example/landing?ad=vast2", vast.getClickThroughUrl());
        assertEquals(Arrays.asList(TRACK + "vast2&event=impression"), vast.getImpressionTrackers());
        assertEquals(Arrays.asList(TRACK + "vast2&event=click"), vast.getClickTrackers());
        assertEquals(Arrays.asList(TRACK + "vast2&event=firstQuartile"), vast.getEventTrackers(3));
        assertEquals(Arrays.asList(TRACK + "vast2&event=midpoint"), vast.getEventTrackers(4));
        assertEquals(Arrays.asList(TRACK + "vast2&event=thirdQuartile"), vast.getEventTrackers(5));
        // Without a skip offset the getter gives null, and without verifications it gives an empty
        // list, not null.
        assertNull(vast.getSkipOffset());
        assertTrue(vast.getAdVerifications().isEmpty());
        assertTrue(wrapperUrls.isEmpty());
    }

    @Test
    public void wrapperReportsItsTagAndHandsItsTrackersToTheInlineAd() throws Exception {
        VASTXmlParser wrapper = parse("<VAST version=\"3.0\"><Ad><Wrapper><AdSystem>w</AdSystem>"
                + "<VASTAdTagURI><![CDATA[https://ads.example/vast?tag=inner]]></VASTAdTagURI>"
                + "<Impression><![CDATA[" + TRACK + "wrapper&event=impression]]></Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"firstQuartile\"><![CDATA["
                + TRACK + "wrapper&event=firstQuartile]]></Tracking></TrackingEvents>"
                + "<VideoClicks><ClickTracking><![CDATA[" + TRACK + "wrapper&event=click]]></ClickTracking></VideoClicks>"
                + "</Linear></Creative></Creatives></Wrapper></Ad></VAST>");

        // The tag is reported with its CDATA wrapper removed.
        assertEquals(Arrays.asList("https://ads.example/vast?tag=inner"), wrapperUrls);
        assertTrue(wrapper.hasWrapper());
        // A wrapper has no media file of its own.
        assertNull(wrapper.getMediaFileUrl());

        VASTXmlParser inline = parseRaw(R.raw.vast2);
        // The wrapper's trackers are added after the inline ad's own, as the two-element lists
        // below show.
        inline.addTrackingEvents(wrapper.getTrackingEvents());
        assertEquals(Arrays.asList(TRACK + "vast2&event=impression", TRACK + "wrapper&event=impression"),
                inline.getImpressionTrackers());
        assertEquals(Arrays.asList(TRACK + "vast2&event=firstQuartile", TRACK + "wrapper&event=firstQuartile"),
                inline.getEventTrackers(3));
        assertEquals(Arrays.asList(TRACK + "vast2&event=click", TRACK + "wrapper&event=click"), inline.getClickTrackers());
    }

    @Test
    public void vast4VerificationsSkipOffsetAndProgress() throws Exception {
        VASTXmlParser vast = parseRaw(R.raw.vast4);

        assertEquals(1, vast.getAdVerifications().size());
        // Each verification is a three-string array in the order shown.
        assertArrayEquals(new String[]{"ads.example-omid", "https://ads.example/omid/verification.js", "ad=vast4"},
                vast.getAdVerifications().get(0));
        assertEquals(1, vast.getVerificationScriptResources().size());
        // parseOffset resolves an offset string against the duration given as its first argument:
        // here the skip offset becomes 5 and the progress offset 10.
        assertEquals(5, vast.parseOffset(15, vast.getSkipOffset()));
        assertEquals(1, vast.getProgressTrackings().size());
        assertEquals(10, vast.parseOffset(15, vast.getProgressTrackings().get(0).getOffset()));
        assertEquals(Arrays.asList(TRACK + "vast4&event=skip"), vast.getEventTrackers(13));
        assertEquals(Arrays.asList(TRACK + "vast4&event=closeLinear"), vast.getEventTrackers(12));
        assertEquals(Arrays.asList(TRACK + "vast4&event=playerExpand"), vast.getEventTrackers(11));

        VASTXmlParser extension = parseRaw(R.raw.vast_verifications_extension);
        // The same data is read from the fixture's extension form.
        assertEquals("ad=vast-extension", extension.getAdVerifications().get(0)[2]);
        assertEquals(5, extension.parseOffset(20, extension.getSkipOffset()));
        assertEquals(10, extension.parseOffset(20, extension.getProgressTrackings().get(0).getOffset()));
        // Whole seconds are kept: 1 minute 2.5 seconds gives 62, with the fraction dropped.
        assertEquals(62, vast.parseOffset(90, "00:01:02.500"));
        assertEquals(-1, vast.parseOffset(90, "soon"));
        // Text that is not an offset, and null, both give -1.
        assertEquals(-1, vast.parseOffset(90, null));
    }

    @Test
    public void vpaidDataAndTheParcelForTheAdActivity() throws Exception {
        VASTXmlParser vpaid = parseRaw(R.raw.vast_vpaid);
        assertTrue(vpaid.isVpaid);
        // vpaidData is JSON text, and its adParameters field is JSON text in turn, parsed a second
        // time.
        JSONObject data = new JSONObject(vpaid.vpaidData);
        assertEquals("https://ads.example/vpaid/ad.js", data.getString("url"));
        assertEquals("https://ads.example/media/ad.mp4", new JSONObject(data.getString("adParameters")).getString("videoUrl"));
        assertEquals("https://ads.example/landing?ad=vast-vpaid", data.getString("clickThrough"));

        VASTXmlParser vast = parseRaw(R.raw.vast4);
        Parcel parcel = Parcel.obtain();
        vast.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is reset to 0 before CREATOR reads the
        // parcel back.
        parcel.setDataPosition(0);
        VASTXmlParser copy = VASTXmlParser.CREATOR.createFromParcel(parcel);
        assertEquals(vast.getMediaFileUrl(), copy.getMediaFileUrl());
        assertEquals(vast.getClickThroughUrl(), copy.getClickThroughUrl());
        assertEquals(vast.getSkipOffset(), copy.getSkipOffset());
        assertEquals(vast.getEventTrackers(3), copy.getEventTrackers(3));
        assertEquals(vast.getImpressionTrackers(), copy.getImpressionTrackers());
        assertEquals(1, copy.getAdVerifications().size());
    }
}
