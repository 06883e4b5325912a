package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The Google mediators (AdMob: googleadmob, Ad Manager: google) as an app reaches them: each
 * format through its public class, with the stand-in server's Google partners
 * (src/test/resources/adserver-google.json) and the stand-in Google Mobile Ads SDK.
 */
public class GoogleAdsTest extends AdServerTest {
    private final List<String> events = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void addGoogleApps() throws Exception {
        addApps("src/test/resources/adserver-google.json");
    }

    private Activity initWith(String apiKey) throws Exception {
        ElviZaAds.init(app, apiKey);
        waitFor(ElviZaAds::isInitialized);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private NativeAdListener nativeListener() {
        return new NativeAdListener() {
            @Override
            public void onNativeAdLoaded(View adView, String placement) {
                events.add("loaded " + placement);
            }

            @Override
            public void onNativeAdFailed(String placement, int errorCode) {
                events.add("failed " + placement + " " + errorCode);
            }

            @Override
            public void onNativeAdClicked(String placement) {
                events.add("clicked " + placement);
            }
        };
    }

    @Test
    public void aNativeAdInCodeShowsTheMediumTemplateThroughAdMob() throws Exception {
        Activity activity = initWith("admob-key");
        NativeAd medium = new NativeAd(activity);
        medium.setTemplate(NativeAd.TEMPLATE_MEDIUM);
        medium.setNativeAdListener(nativeListener());
        activity.setContentView(medium);
        medium.loadAd(new AdRequest(activity), "feed");
        waitFor(() -> events.contains("loaded feed"));

        assertEquals("googleadmob", medium.getWinningPartnerName());
        assertEquals("Google Mobile Ads ca/native", ((TextView) medium.findViewById(R.id.primary)).getText().toString());
        assertEquals("A plain native ad for ca/native", ((TextView) medium.findViewById(R.id.body)).getText().toString());
        assertEquals(1, ((android.view.ViewGroup) medium.findViewById(R.id.media_view_container)).getChildCount());
        medium.findViewById(R.id.cta).performClick();
        waitFor(() -> events.contains("clicked feed"));
    }

    @Test
    public void aNativeAdFromXmlShowsTheSmallTemplateThroughAdManager() throws Exception {
        Activity activity = initWith("gam-key");
        NativeAd small = new NativeAd(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ElvizaNativeAdPlacement, "list")
                .addAttribute(R.attr.ElvizaNativeAdTemplate, "0")
                .build());
        small.setNativeAdListener(nativeListener());
        activity.setContentView(small);
        waitFor(() -> events.contains("loaded list"));

        assertEquals("google", small.getWinningPartnerName());
        assertEquals("Google Mobile Ads /1/native", ((TextView) small.findViewById(R.id.primary)).getText().toString());
        assertNull(small.findViewById(R.id.media_view_container));
    }

    @Test
    public void anEmptyUnitIdFails() throws Exception {
        Activity activity = initWith("nofill-key");
        NativeAd nativeAd = new NativeAd(activity);
        nativeAd.setNativeAdListener(nativeListener());
        nativeAd.loadAd(new AdRequest(activity), "feed");
        waitFor(() -> events.contains("failed feed 0"));
    }
}
