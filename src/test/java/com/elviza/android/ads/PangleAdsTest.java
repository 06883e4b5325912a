/*
 * Drives each ad format through its public class against the Pangle partners added once for the
 * class, and checks the winning partner and the exact callbacks collected in the inherited events
 * list. Full-screen formats go in a fixed order: wait for the loaded event, call show, start the
 * matching Pangle activity, then tap through its dialog with clickAdThenClose. Banner and native
 * have no separate screen, so the test waits on a child view or the loaded event and clicks the
 * rendered view directly. The last two tests check that a unit with nothing to serve fails every
 * format, and that a native load without its own listener does not block the app's load queued
 * after it.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.elviza.android.ads.pangle.PangleInterstitialAdActivity;
import com.elviza.android.ads.pangle.PangleRewardedAdActivity;

/**
 * The Pangle mediator as an app reaches it: each format through its public class, with the
 * stand-in server's Pangle partners (src/test/resources/adserver-pangle.json) and the stand-in
 * Pangle SDK.
 */
public class PangleAdsTest extends AdServerTest {
    /**
     * Runs once before any test, so every test's init finds the Pangle entries from this JSON file
     * among the server's apps.
     */
    @BeforeClass
    public static void addPangleApps() throws Exception {
        addApps("src/test/resources/adserver-pangle.json");
    }

    @Test
    public void interstitialShowsInItsScreenAndReportsShownClickedDismissed() throws Exception {
        init(app, "pangle-key", true);
        // made with the Application, as the app-open ad's is
        InterstitialAd ad = new InterstitialAd(app, (InterstitialAdListener) listener);
        ad.loadAd(new AdRequest(app), "level-1");
        // Loading completes off the test thread, so the test polls the events list instead of
        // asserting right after loadAd.
        waitFor(() -> events.contains("onInterstitialLoaded"));
        assertEquals("pangle", ad.getWinningPartnerName());

        ad.show();
        // The dialog that clickAdThenClose reads belongs to this screen, so the screen must be
        // started before the helper runs.
        startAdActivity(PangleInterstitialAdActivity.class);
        clickAdThenClose();
        waitFor(() -> events.contains("onInterstitialDismissed"));
        // List equality checks both the order (loaded, shown, clicked, dismissed) and that no
        // other callback was recorded.
        assertEquals(Arrays.asList("onInterstitialLoaded", "onInterstitialShown", "onInterstitialClicked",
                "onInterstitialDismissed"), events);
    }

    @Test
    public void rewardedShowsInItsScreenAndReportsCompletion() throws Exception {
        init(app, "pangle-key", true);
        RewardedAd ad = new RewardedAd(activity, (RewardedAdListener) listener);
        ad.loadAd(new AdRequest(activity), "level-end");
        waitFor(() -> events.contains("onRewardedVideoLoaded"));
        assertEquals("pangle", ad.getWinningPartnerName());

        ad.showRewardAd("coins", "10", "request-1", "user-42");
        Activity screen = startAdActivity(PangleRewardedAdActivity.class);
        clickAdThenClose();
        waitFor(() -> events.contains("onRewardedVideoDismissed"));
        // clickAdThenClose taps the ad here as well, yet no clicked callback is expected, and
        // completed must come before dismissed.
        assertEquals(Arrays.asList("onRewardedVideoLoaded", "onRewardedVideoShown", "onRewardedVideoCompleted",
                "onRewardedVideoDismissed"), events);
        // Closing the ad also ends its screen, not just the callback sequence.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bannerShowsTheExpressAdAndReportsItsClick() throws Exception {
        init(app, "pangle-key", true);
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.setAdSize(AdSize.BANNER_320_50);
        activity.setContentView(banner);
        banner.loadAd(new AdRequest(activity), "home");
        // The banner has no loaded callback to wait for, so the wait ends when the ad view is
        // added as the banner's only child.
        waitFor(() -> banner.getChildCount() == 1);
        assertEquals("pangle", banner.getWinningPartnerName());

        // The rendered text is two levels down: the banner's only child is a ViewGroup whose first
        // child is the TextView.
        TextView ad = (TextView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
        assertEquals("Pangle\n950000001", ad.getText().toString());
        ad.performClick();
        waitFor(() -> events.contains("onBannerAdClicked"));
    }

    @Test
    public void nativeAdFillsTheMediumTemplateAndReportsItsClick() throws Exception {
        init(app, "pangle-key", true);
        NativeAd nativeAd = new NativeAd(activity);
        nativeAd.setTemplate(NativeAd.TEMPLATE_MEDIUM);
        nativeAd.setNativeAdListener((NativeAdListener) listener);
        activity.setContentView(nativeAd);
        nativeAd.loadAd(new AdRequest(activity), "feed");
        waitFor(() -> events.contains("onNativeAdLoaded"));

        assertEquals("pangle", nativeAd.getWinningPartnerName());
        // Each field of the medium template is filled from the ad, and the media container must
        // hold exactly one view.
        assertEquals("Pangle 950000004", ((TextView) nativeAd.findViewById(R.id.primary)).getText().toString());
        assertEquals("Native ad 950000004", ((TextView) nativeAd.findViewById(R.id.body)).getText().toString());
        assertEquals(1, ((ViewGroup) nativeAd.findViewById(R.id.media_view_container)).getChildCount());
        nativeAd.findViewById(R.id.cta).performClick();
        waitFor(() -> events.contains("onNativeAdClicked"));
    }

    @Test
    public void anEmptyUnitIdFailsEachFormat() throws Exception {
        // The third argument is false here, where every other test passes true.
        init(app, "pangle-nofill-key", false);
        new InterstitialAd(activity, (InterstitialAdListener) listener).loadAd(new AdRequest(activity), "none");
        new RewardedAd(activity, (RewardedAdListener) listener).loadAd(new AdRequest(activity), "none");
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.setAdSize(AdSize.BANNER_320_50);
        banner.loadAd(new AdRequest(activity), "none");
        NativeAd nativeAd = new NativeAd(activity);
        nativeAd.setNativeAdListener((NativeAdListener) listener);
        nativeAd.loadAd(new AdRequest(activity), "none");

        // Four loads each report once, in whatever order they finish, so the wait uses the count
        // and the check uses a set; four events with four distinct set members also rules out any
        // format reporting twice. Each event carries its code, 0 here.
        waitFor(() -> events.size() == 4);
        assertEquals(new HashSet<>(Arrays.asList("onInterstitialFailed 0", "onRewardedVideoFailed 0",
                "onBannerAdFailed 0", "onNativeAdFailed 0")), new HashSet<>(events));
    }

    @Test
    public void aNativeLoadWithNoListenerDoesNotStallTheQueue() throws Exception {
        init(app, "pangle-key", true);
        NativeAd nativeAd = new NativeAd(activity);
        nativeAd.setNativeAdListener((NativeAdListener) listener);
        // loadAd is not called before the internal load, so the request and placement it would
        // store are set by hand on the fields.
        nativeAd.adRequest = new AdRequest(activity);
        nativeAd.placement = "feed";
        // a load with no listener of its own, queued ahead of the app's
        new InternalNativeAd(activity, nativeAd).load();
        nativeAd.loadAd(new AdRequest(activity), "feed");
        waitFor(() -> events.contains("onNativeAdLoaded"));
        // Exactly one event: the listener-less load reports nothing, and the app's own load still
        // finishes after it.
        assertEquals(Arrays.asList("onNativeAdLoaded"), events);
    }

    /** Clicks the ad in the full-screen dialog that the screen opened, then its close button. */
    private static void clickAdThenClose() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content view holds one ViewGroup: child 0 is the ad, child 1 the close
        // control.
        ViewGroup ad = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The ad is tapped before close because the tests expect clicked ahead of dismissed.
        ad.getChildAt(0).performClick();
        ad.getChildAt(1).performClick();
    }
}
