/*
 * Drives the Nimbus mediator through the public ad classes against the ad server's Nimbus
 * partners, for interstitial, rewarded, banner and preroll. Before each test the mediator's static
 * initialized flag, the Audience Network demand and the ad cache are reset, so each test starts up
 * the mediator again. Full-screen ads need their ad activity started by the test after show(),
 * then draw their creative in a dialog whose text and Close button the test clicks; banners and
 * prerolls draw it in their own view, which the test finds by the ad's text. The app key chooses
 * between plain Nimbus bids and Audience Network bids.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elviza.android.ads.nimbus.NimbusFullscreenAdActivity;
import com.elviza.android.ads.nimbus.NimbusMediator;
import com.valtator.request.FANDemandProvider;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Nimbus mediator as an app reaches it: each format through its public class, with the
 * stand-in server's Nimbus partners (src/test/resources/adserver-nimbus.json) and the stand-in
 * Nimbus SDK; with an Audience Network app id the bids are Audience Network's, drawn by
 * FANAdRenderer. A banner size that the mediator does not show leaves the auction no partner.
 */
public class NimbusAdsTest extends AdServerTest {
    /**
     * Adds the nimbus apps once for the class, before any test calls init with their keys.
     */
    @BeforeClass
    public static void addNimbusApps() throws Exception {
        addApps("src/test/resources/adserver-nimbus.json");
    }

    /** Nimbus and its Audience Network demand set up anew, as in a fresh process. */
    @Before
    public void nimbusNotInitialized() throws Exception {
        // The flag is a static field, so without resetting it through reflection a mediator
        // started by an earlier test would stay started here.
        Field initialized = NimbusMediator.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        FANDemandProvider.Companion.initialize(app, "");
        // Drops ads loaded by earlier tests so every load here goes to a new auction.
        Cache.clearAdObjects();
    }

    @Test
    public void nimbusAdsInEachFormat() throws Exception {
        init(activity, "nimbus-key", true);
        // The ad's text names its placement, so it shows which load won.
        showInterstitial("Nimbus\nnimbus ad for level-1");
        // the rewarded video plays to its end, which closes it
        showRewarded();
        waitFor(() -> events.contains("onRewardedVideoDismissed"));
        BannerAd banner = loadBanner();
        waitFor(() -> find(banner, TextView.class, "Nimbus\nnimbus ad for home") != null);

        // The preroll's view is attached before loading so the ad can be drawn in it once shown.
        PrerollAd preroll = new PrerollAd(activity);
        content.addView(preroll.getAdView());
        // No placement is given, so the ad's text carries "preroll-320x480" in its place.
        preroll.loadAd(new AdRequest(activity), AdSize.PREROLL_320_480, (PrerollAdListener) listener);
        waitFor(() -> events.contains("onPrerollAdLoaded"));
        preroll.showAd();
        waitFor(() -> events.contains("onPrerollAdShown"));
        // One click yields both the clicked and completed events in the list below.
        find(preroll.getAdView(), TextView.class, "Nimbus\nnimbus ad for preroll-320x480").performClick();
        waitFor(() -> events.contains("onPrerollAdCompleted"));

        // The banner adds no event here; it is checked only by its text appearing.
        assertEquals(Arrays.asList("onInterstitialLoaded", "onInterstitialShown", "onInterstitialClicked",
                "onInterstitialDismissed", "onRewardedVideoLoaded", "onRewardedVideoShown", "onRewardedVideoCompleted",
                "onRewardedVideoDismissed", "onPrerollAdLoaded", "onPrerollAdShown", "onPrerollAdClicked",
                "onPrerollAdCompleted"), events);
    }

    @Test
    public void audienceNetworkBidsDrawnByTheFanRenderer() throws Exception {
        // This key's bids are Audience Network's, so the ads show its text instead of the Nimbus
        // text.
        init(activity, "nimbus-fan-key", true);
        showInterstitial("Audience Network\nlevel-1");
        showRewarded();
        waitFor(() -> events.contains("onRewardedVideoShown"));
        // Unlike the Nimbus rewarded ad, this one is closed with its Close button rather than
        // playing to its end.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "Close").performClick();
        waitFor(() -> events.contains("onRewardedVideoDismissed"));
        BannerAd banner = loadBanner();
        waitFor(() -> find(banner, TextView.class, "Audience Network\nhome") != null);

        // Completed is still reported before dismissed though the user closed the ad.
        assertEquals(Arrays.asList("onInterstitialLoaded", "onInterstitialShown", "onInterstitialClicked",
                "onInterstitialDismissed", "onRewardedVideoLoaded", "onRewardedVideoShown", "onRewardedVideoCompleted",
                "onRewardedVideoDismissed"), events);
    }

    @Test
    public void aBannerSizeTheMediatorCannotShowFailsWithNoFill() throws Exception {
        init(activity, "nimbus-key", true);
        // a leaderboard is auctioned as a 320x50 banner, the Nimbus partner's; Nimbus shows no leaderboard
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        // Only this size differs from a working banner; the placement and key are the same as in
        // passing tests.
        banner.setAdSize(AdSize.LEADERBOARD_728_90);
        banner.loadAd(new AdRequest(activity), "top");
        // The failure is reported with code 0, the same code as an empty auction.
        waitFor(() -> events.contains("onBannerAdFailed 0"));
    }

    @Test
    public void adsThatTheirPartnerNoLongerHoldsFailToShow() throws Exception {
        init(activity, "nimbus-key", true);
        InterstitialAd interstitial = new InterstitialAd(activity, (InterstitialAdListener) listener);
        interstitial.loadAd(new AdRequest(activity), "level-1");
        RewardedAd rewarded = new RewardedAd(activity, (RewardedAdListener) listener);
        rewarded.loadAd(new AdRequest(activity), "level-end");
        waitFor(() -> events.contains("onInterstitialLoaded") && events.contains("onRewardedVideoLoaded"));
        // the app clears the cached ads, the mediator's own with them
        ElviZaAds.clearAdCache();
        interstitial.show();
        rewarded.showRewardAd("coins", "10", "request-1", "user-42");
        // The formats report the loss differently: the interstitial as a failed load with code 0,
        // the rewarded ad as a show error with code 3.
        waitFor(() -> events.contains("onInterstitialFailed 0") && events.contains("onRewardedVideoShownError 3"));
    }

    /** Loads an interstitial and shows it; the app clicks the ad (its text given) and closes it. */
    private void showInterstitial(String adText) throws Exception {
        InterstitialAd interstitial = new InterstitialAd(activity, (InterstitialAdListener) listener);
        interstitial.loadAd(new AdRequest(activity), "level-1");
        waitFor(() -> events.contains("onInterstitialLoaded"));
        // Each call to this helper expects the nimbus partner to win, whichever key the test used.
        assertEquals("nimbus", interstitial.getWinningPartnerName());
        interstitial.show();
        // show() only asks for the ad activity; the test has to start it before the ad is drawn
        // and the shown event arrives.
        Activity adActivity = startAdActivity(NimbusFullscreenAdActivity.class);
        waitFor(() -> events.contains("onInterstitialShown"));
        // The creative is drawn in a dialog, so its text and Close button are searched for in the
        // dialog's window, not the activity's.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(dialog, TextView.class, adText).performClick();
        // Clicking the text first and closing second gives the clicked event before dismissed in
        // the callers' expected lists.
        find(dialog, Button.class, "Close").performClick();
        waitFor(() -> events.contains("onInterstitialDismissed"));
        // Closing the dialog also finishes the ad activity.
        assertTrue(adActivity.isFinishing());
    }

    private void showRewarded() throws Exception {
        RewardedAd rewarded = new RewardedAd(activity, (RewardedAdListener) listener);
        rewarded.loadAd(new AdRequest(activity), "level-end");
        waitFor(() -> events.contains("onRewardedVideoLoaded"));
        rewarded.showRewardAd("coins", "10", "request-1", "user-42");
        // Returns once the activity is started; callers wait for the events they need, since the
        // Nimbus and Audience Network rewarded ads end in different ways.
        startAdActivity(NimbusFullscreenAdActivity.class);
    }

    /** A 300x250 banner for the placement "home", loading. */
    private BannerAd loadBanner() {
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.setAdSize(AdSize.MEDIUM_RECTANGLE_300_250);
        // Attached before loading so the ad view can be added as soon as the auction ends.
        content.addView(banner);
        banner.loadAd(new AdRequest(activity), "home");
        return banner;
    }
}
