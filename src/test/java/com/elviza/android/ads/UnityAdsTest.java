/*
 * Drives the Unity Ads mediator in each format from the public class to the app's listener, with
 * the partners for this network added once for the class. Full-screen ads appear as a dialog whose
 * decor view the inherited find helper searches by view type and text. Interstitial and rewarded
 * tests check the exact callback sequence; the banner test checks that a click is reported; the
 * last test checks that a unit with nothing to serve falls through to the next Unity partner and
 * otherwise fails with code 0.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Unity Ads mediator in each format, from the public class to the app's listener, with the
 * stand-in ad server on this network's partners (src/test/resources/adserver-unity.json).
 */
public class UnityAdsTest extends AdServerTest {
    @BeforeClass
    public static void addUnityApps() throws Exception {
        addApps("src/test/resources/adserver-unity.json");
    }

    @Test
    public void interstitialShowsUnitysDialogAndReportsShownClickedDismissed() throws Exception {
        // These tests init with the activity, where the Pangle tests use the Application.
        init(activity, "unity-key", true);
        InterstitialAd ad = new InterstitialAd(activity, (InterstitialAdListener) listener);
        ad.loadAd(new AdRequest(activity), "unity-level");
        waitFor(() -> events.contains("onInterstitialLoaded"));
        assertEquals("unity", ad.getWinningPartnerName());

        ad.show();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The ad text is tapped before Close so that clicked is recorded ahead of dismissed.
        find(dialog, TextView.class, "Unity Ads").performClick();
        find(dialog, Button.class, "Close").performClick();
        waitFor(() -> events.contains("onInterstitialDismissed"));
        assertEquals(Arrays.asList("onInterstitialLoaded", "onInterstitialShown", "onInterstitialClicked",
                "onInterstitialDismissed"), events);
    }

    @Test
    public void rewardedReportsItsCompletionBeforeTheDismissal() throws Exception {
        init(activity, "unity-key", true);
        RewardedAd ad = new RewardedAd(activity, (RewardedAdListener) listener);
        ad.loadAd(new AdRequest(activity), "unity-level-end");
        waitFor(() -> events.contains("onRewardedVideoLoaded"));
        assertEquals("unity", ad.getWinningPartnerName());

        ad.showRewardAd("coins", "10", "request-1", "user-42");
        // Only Close is pressed, yet completion is still reported, and it comes before dismissed.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "Close").performClick();
        waitFor(() -> events.contains("onRewardedVideoDismissed"));
        assertEquals(Arrays.asList("onRewardedVideoLoaded", "onRewardedVideoShown", "onRewardedVideoCompleted",
                "onRewardedVideoDismissed"), events);
    }

    @Test
    public void bannerShowsUnitysViewAndReportsItsClick() throws Exception {
        init(activity, "unity-key", true);
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.setAdSize(AdSize.BANNER_320_50);
        content.addView(banner);
        // No placement is passed; the interstitial and rewarded loads name theirs.
        banner.loadAd(new AdRequest(activity));
        waitFor(() -> banner.getChildCount() == 1);
        assertEquals("unity", banner.getWinningPartnerName());

        find(banner, TextView.class, "Unity Ads\nbanner").performClick();
        // No wait is needed: the click is in the list as soon as performClick returns, and the
        // list holds nothing else.
        assertEquals(Arrays.asList("onBannerAdClicked"), events);
    }

    @Test
    public void anEmptyPlacementFallsToTheNextUnityPartnerAndWithNoneLeftFailsWithNoFill() throws Exception {
        init(activity, "unity-nofill-key", true);
        // The interstitial still loads via another Unity partner, while rewarded and banner, with
        // no partner left, fail with code 0.
        new InterstitialAd(activity, (InterstitialAdListener) listener).loadAd(new AdRequest(activity), "unity-nofill");
        new RewardedAd(activity, (RewardedAdListener) listener).loadAd(new AdRequest(activity), "unity-nofill");
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.setAdSize(AdSize.BANNER_320_50);
        banner.loadAd(new AdRequest(activity));

        // Three loads finish independently, so the test waits for three events and compares them
        // as a set.
        waitFor(() -> events.size() == 3);
        assertEquals(new HashSet<>(Arrays.asList("onInterstitialLoaded", "onRewardedVideoFailed 0", "onBannerAdFailed 0")),
                new HashSet<>(events));
    }
}
