/*
 * Drives the hyprmx partner through the public InterstitialAd, RewardedAd and BannerAd classes and
 * checks the listener events each format produces. Every test starts the SDK with an app key from
 * the partners file, which is loaded once for the class, loads an ad for a placement, then acts as
 * the user would: dismissing the ad's dialog or clicking the banner's view. The shared `events`
 * list from the base class records the callbacks in arrival order, so the exact-order assertions
 * depend on nothing else writing to it during a test.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The HyprMX mediator as an app reaches it: each format through its public class, with the
 * stand-in server's HyprMX partners (src/test/resources/adserver-hyprmx.json) and the stand-in
 * HyprMX SDK. HyprMX's placements report no clicks.
 */
public class HyprMXAdsTest extends AdServerTest {
    /**
     * Runs once before any test so that the hyprmx app keys used below already exist in the ad
     * server's data.
     */
    @BeforeClass
    public static void addHyprMXApps() throws Exception {
        addApps("src/test/resources/adserver-hyprmx.json");
    }

    @Test
    public void interstitialLoadsShowsAndIsDismissed() throws Exception {
        // The key must be one of the apps added from the partners file above, or no hyprmx partner
        // takes part in the auction.
        init(activity, "hyprmx-key", true);
        InterstitialAd ad = new InterstitialAd(activity, (InterstitialAdListener) listener);
        ad.loadAd(new AdRequest(activity), "level-1");
        waitFor(() -> events.contains("onInterstitialLoaded"));
        assertEquals("hyprmx", ad.getWinningPartnerName());

        ad.show();
        // The hyprmx interstitial is drawn in a dialog; closing it is what produces the dismissed
        // callback the next line waits for.
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> events.contains("onInterstitialDismissed"));
        // Exact order with no clicked event in between: loaded, then shown when show() runs, then
        // dismissed when the dialog closes.
        assertEquals(Arrays.asList("onInterstitialLoaded", "onInterstitialShown", "onInterstitialDismissed"), events);
    }

    @Test
    public void rewardedLoadsShowsAndCompletes() throws Exception {
        init(activity, "hyprmx-key", true);
        RewardedAd ad = new RewardedAd(activity, (RewardedAdListener) listener);
        ad.loadAd(new AdRequest(activity), "level-end");
        waitFor(() -> events.contains("onRewardedVideoLoaded"));

        // The rewarded ad is also shown in a dialog, so the same dismissal closes it.
        ad.showRewardAd("coins", "10", "request-1", "user-42");
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> events.contains("onRewardedVideoDismissed"));
        // Completed arrives before dismissed, so the reward is reported even though the user
        // closed the dialog.
        assertEquals(Arrays.asList("onRewardedVideoLoaded", "onRewardedVideoShown", "onRewardedVideoCompleted",
                "onRewardedVideoDismissed"), events);
    }

    @Test
    public void bannerShowsTheHyprMXViewAndReportsItsClick() throws Exception {
        init(activity, "hyprmx-key", true);
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.setAdSize(AdSize.BANNER_320_50);
        activity.setContentView(banner);
        banner.loadAd(new AdRequest(activity), "home");
        // The banner holds no child until the winning partner's view is added, so a count of 1
        // means the hyprmx view is in place.
        waitFor(() -> banner.getChildCount() == 1);
        assertEquals("hyprmx", banner.getWinningPartnerName());

        // Clicking the partner's own view, not the BannerAd container, is what reaches the banner
        // listener as a click.
        banner.getChildAt(0).performClick();
        waitFor(() -> events.contains("onBannerAdClicked"));
    }

    @Test
    public void anEmptyPlacementFailsEachFormat() throws Exception {
        // This app's partners fill nothing, so every load below ends in a failure.
        init(activity, "hyprmx-nofill-key", false);
        new InterstitialAd(activity, (InterstitialAdListener) listener).loadAd(new AdRequest(activity), "none");
        new RewardedAd(activity, (RewardedAdListener) listener).loadAd(new AdRequest(activity), "none");
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.setAdSize(AdSize.BANNER_320_50);
        // Loaded with no placement, and never attached to the activity, yet it still reports its
        // failure.
        banner.loadAd(new AdRequest(activity));

        // The three loads run at once and may fail in any order, hence the wait on the count and
        // the comparison as sets; each failure carries code 0.
        waitFor(() -> events.size() == 3);
        assertEquals(new HashSet<>(Arrays.asList("onInterstitialFailed 0", "onRewardedVideoFailed 0",
                "onBannerAdFailed 0")), new HashSet<>(events));
    }
}
