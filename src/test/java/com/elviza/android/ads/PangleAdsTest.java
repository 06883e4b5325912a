package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.elviza.android.ads.pangle.PangleInterstitialAdActivity;
import com.elviza.android.ads.pangle.PangleRewardedAdActivity;

/**
 * The Pangle mediator as an app reaches it: each format through its public class, with the
 * stand-in server's Pangle partners (src/test/resources/adserver-pangle.json) and the stand-in
 * Pangle SDK.
 */
public class PangleAdsTest extends AdServerTest {
    /** What the app's listeners heard: method names, with the error code of a failure. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{InterstitialAdListener.class, RewardedAdListener.class, BannerAdListener.class, NativeAdListener.class},
            (proxy, method, args) -> {
                Object code = args[args.length - 1];
                events.add(method.getName() + (code instanceof Integer ? " " + code : ""));
                return null;
            });
    private Activity activity;

    @BeforeClass
    public static void addPangleApps() throws Exception {
        addApps("src/test/resources/adserver-pangle.json");
    }

    @Before
    public void anActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void init(String apiKey) throws Exception {
        ElviZaAds.init(app, apiKey);
        waitFor(ElviZaAds::isInitialized);
    }

    @Test
    public void interstitialShowsInItsScreenAndReportsShownClickedDismissed() throws Exception {
        init("pangle-key");
        // made with the Application, as the app-open ad's is
        InterstitialAd ad = new InterstitialAd(app, (InterstitialAdListener) listener);
        ad.loadAd(new AdRequest(app), "level-1");
        waitFor(() -> events.contains("onInterstitialLoaded"));
        assertEquals("pangle", ad.getWinningPartnerName());

        ad.show();
        startScreen(PangleInterstitialAdActivity.class);
        clickAdThenClose();
        waitFor(() -> events.contains("onInterstitialDismissed"));
        assertEquals(Arrays.asList("onInterstitialLoaded", "onInterstitialShown", "onInterstitialClicked",
                "onInterstitialDismissed"), events);
    }

    @Test
    public void rewardedShowsInItsScreenAndReportsCompletion() throws Exception {
        init("pangle-key");
        RewardedAd ad = new RewardedAd(activity, (RewardedAdListener) listener);
        ad.loadAd(new AdRequest(activity), "level-end");
        waitFor(() -> events.contains("onRewardedVideoLoaded"));
        assertEquals("pangle", ad.getWinningPartnerName());

        ad.showRewardAd("coins", "10", "request-1", "user-42");
        Activity screen = startScreen(PangleRewardedAdActivity.class);
        clickAdThenClose();
        waitFor(() -> events.contains("onRewardedVideoDismissed"));
        assertEquals(Arrays.asList("onRewardedVideoLoaded", "onRewardedVideoShown", "onRewardedVideoCompleted",
                "onRewardedVideoDismissed"), events);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bannerShowsTheExpressAdAndReportsItsClick() throws Exception {
        init("pangle-key");
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.setAdSize(AdSize.BANNER_320_50);
        activity.setContentView(banner);
        banner.loadAd(new AdRequest(activity), "home");
        waitFor(() -> banner.getChildCount() == 1);
        assertEquals("pangle", banner.getWinningPartnerName());

        TextView ad = (TextView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
        assertEquals("Pangle\n950000001", ad.getText().toString());
        ad.performClick();
        waitFor(() -> events.contains("onBannerAdClicked"));
    }

    @Test
    public void nativeAdFillsTheMediumTemplateAndReportsItsClick() throws Exception {
        init("pangle-key");
        NativeAd nativeAd = new NativeAd(activity);
        nativeAd.setTemplate(NativeAd.TEMPLATE_MEDIUM);
        nativeAd.setNativeAdListener((NativeAdListener) listener);
        activity.setContentView(nativeAd);
        nativeAd.loadAd(new AdRequest(activity), "feed");
        waitFor(() -> events.contains("onNativeAdLoaded"));

        assertEquals("pangle", nativeAd.getWinningPartnerName());
        assertEquals("Pangle 950000004", ((TextView) nativeAd.findViewById(R.id.primary)).getText().toString());
        assertEquals("Native ad 950000004", ((TextView) nativeAd.findViewById(R.id.body)).getText().toString());
        assertEquals(1, ((ViewGroup) nativeAd.findViewById(R.id.media_view_container)).getChildCount());
        nativeAd.findViewById(R.id.cta).performClick();
        waitFor(() -> events.contains("onNativeAdClicked"));
    }

    @Test
    public void anEmptyUnitIdFailsEachFormat() throws Exception {
        init("pangle-nofill-key");
        new InterstitialAd(activity, (InterstitialAdListener) listener).loadAd(new AdRequest(activity), "none");
        new RewardedAd(activity, (RewardedAdListener) listener).loadAd(new AdRequest(activity), "none");
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.setAdSize(AdSize.BANNER_320_50);
        banner.loadAd(new AdRequest(activity), "none");
        NativeAd nativeAd = new NativeAd(activity);
        nativeAd.setNativeAdListener((NativeAdListener) listener);
        nativeAd.loadAd(new AdRequest(activity), "none");

        waitFor(() -> events.size() == 4);
        assertEquals(new HashSet<>(Arrays.asList("onInterstitialFailed 0", "onRewardedVideoFailed 0",
                "onBannerAdFailed 0", "onNativeAdFailed 0")), new HashSet<>(events));
    }

    /** Starts the ad screen that show() asked for, as the system does. */
    private <T extends Activity> T startScreen(Class<T> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Clicks the ad in the full-screen dialog that the screen opened, then its close button. */
    private static void clickAdThenClose() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup ad = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ad.getChildAt(0).performClick();
        ad.getChildAt(1).performClick();
    }
}
