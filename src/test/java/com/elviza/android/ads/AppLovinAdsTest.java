/*
 * Runs each AppLovin format end to end against the server data added from adserver-applovin.json.
 * fullScreenAds loads an interstitial and a rewarded ad, reads and clicks the AlertDialog that
 * show() opens, and checks the exact order of listener events. banner loads a banner of a given
 * size and checks the winner, text, pixel width and click. Further tests cover fallback between
 * partners when a unit is empty, and the age-restricted flag under the family policy.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.applovin.sdk.AppLovinPrivacySettings;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * AppLovin's ads (classic: partner applovin; MAX: applovinmax) in each format, from the public class
 * through the mediators and the AppLovin stand-in to the app's listener.
 */
public class AppLovinAdsTest extends AdServerTest {
    /**
     * Runs after the base class's startServer, so the server already exists to take the extra
     * apps.
     */
    @BeforeClass
    public static void addAppLovinApps() throws Exception {
        addApps("src/test/resources/adserver-applovin.json");
    }

    @Test
    public void classicAdsInEachFormatLoadShowAndReport() throws Exception {
        // Passes true, so the key's prefetch must fill before the test's own loads start.
        init(activity, "applovin-key", true);
        fullScreenAds("applovin", "AppLovin inter-zone", "AppLovin rewarded-zone");
        banner(AdSize.BANNER_320_50, "applovin", "AppLovin banner-zone");
    }

    @Test
    public void maxAdsInEachFormatLoadShowAndReport() throws Exception {
        init(activity, "applovinmax-key", true);
        fullScreenAds("applovinmax", "AppLovin MAX inter-unit", "AppLovin MAX rewarded-unit");
        banner(AdSize.BANNER_320_50, "applovinmax", "AppLovin MAX banner-unit");
        banner(AdSize.MEDIUM_RECTANGLE_300_250, "applovinmax", "AppLovin MAX mrec-unit");
        // a leaderboard is auctioned as a 320x50 banner; MAX shows that unit as a leader
        banner(AdSize.LEADERBOARD_728_90, "applovinmax", "AppLovin MAX banner-unit");
    }

    private void fullScreenAds(String partner, String interstitialText, String rewardedText) throws Exception {
        InterstitialAd interstitial = new InterstitialAd(activity, (InterstitialAdListener) listener);
        // The partner name doubles as the placement passed to loadAd.
        interstitial.loadAd(new AdRequest(activity), partner);
        waitFor(() -> events.contains("onInterstitialLoaded"));
        assertEquals(partner, interstitial.getWinningPartnerName());
        interstitial.show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(interstitialText, message(dialog));
        // The message view is clicked before the positive button, which puts onInterstitialClicked
        // before onInterstitialDismissed in the expected list.
        dialog.findViewById(android.R.id.message).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> events.contains("onInterstitialDismissed"));
        // A list equality, so it also proves that no duplicate or extra event was recorded.
        assertEquals(Arrays.asList("onInterstitialLoaded", "onInterstitialShown", "onInterstitialClicked",
                "onInterstitialDismissed"), events);

        events.clear();
        RewardedAd rewarded = new RewardedAd(activity, (RewardedAdListener) listener);
        rewarded.loadAd(new AdRequest(activity), partner);
        waitFor(() -> events.contains("onRewardedVideoLoaded"));
        assertEquals(partner, rewarded.getWinningPartnerName());
        rewarded.showRewardAd("coins", "10", "request-1", "user-42");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(rewardedText, message(dialog));
        // Only the button is pressed, so no click event is expected; the reward's completion comes
        // before the dismissal.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> events.contains("onRewardedVideoDismissed"));
        assertEquals(Arrays.asList("onRewardedVideoLoaded", "onRewardedVideoShown", "onRewardedVideoCompleted",
                "onRewardedVideoDismissed"), events);
    }

    private void banner(AdSize size, String partner, String text) throws Exception {
        // Cleared on every call, since one test calls banner several times.
        events.clear();
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.setAdSize(size);
        banner.loadAd(new AdRequest(activity));
        // The banner's single child appears once the winning partner's view has been added.
        waitFor(() -> banner.getChildCount() == 1);
        assertEquals(partner, banner.getWinningPartnerName());
        View view = banner.getChildAt(0);
        assertEquals(text, ((TextView) view).getText().toString());
        // The expected width is in pixels, density times dp truncated to int: 320 dp at density
        // 2.0 gives 640 px.
        assertEquals((int) (size.getWidth() * activity.getResources().getDisplayMetrics().density), view.getLayoutParams().width);
        view.performClick();
        // A list equality, so the click must be the only event the banner listener received.
        assertEquals(Arrays.asList("onBannerAdClicked"), events);
    }

    @Test
    public void anEmptyUnitIdFallsToTheRelatedPartnerAndFailsWhenNoneFills() throws Exception {
        init(activity, "applovin-nofill", true);
        // the empty zone (the higher yield) fails first; its related partner fills
        InterstitialAd interstitial = new InterstitialAd(activity, (InterstitialAdListener) listener);
        interstitial.loadAd(new AdRequest(activity), "nofill");
        waitFor(() -> events.contains("onInterstitialLoaded"));
        interstitial.show();
        // The dialog's text shows that the related partner's inter-zone filled after the empty
        // zone failed.
        assertEquals("AppLovin inter-zone", message(ShadowAlertDialog.getLatestAlertDialog()));

        events.clear();
        new RewardedAd(activity, (RewardedAdListener) listener).loadAd(new AdRequest(activity), "nofill");
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.loadAd(new AdRequest(activity));
        // Both loads run at once, so the two failures are compared as a set, in whichever order
        // they arrived.
        waitFor(() -> events.size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("onRewardedVideoFailed 0", "onBannerAdFailed 0")), new HashSet<>(events));
    }

    @Test
    public void aFamilyPolicyMarksTheUserAgeRestricted() throws Exception {
        // Starts from false, so a true read afterwards can only come from init.
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, app);
        ElviZaAds.setGoogleFamilyPolicyMode(ElviZaAds.GoogleFamilyPolicyMode.app, false);
        try {
            init(activity, "applovin-key", false);
        } finally {
            ElviZaAds.setGoogleFamilyPolicyMode(ElviZaAds.GoogleFamilyPolicyMode.none, false);
        }
        // The flag is read back through reflection on the private static field.
        Field ageRestricted = AppLovinPrivacySettings.class.getDeclaredField("isAgeRestrictedUser");
        ageRestricted.setAccessible(true);
        assertTrue(ageRestricted.getBoolean(null));
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
