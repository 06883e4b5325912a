package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServer;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The HyprMX mediator as an app reaches it: each format through its public class, with the
 * stand-in server's HyprMX partners (src/test/resources/adserver-hyprmx.json) and the stand-in
 * HyprMX SDK. HyprMX's placements report no clicks.
 */
public class HyprMXAdsTest extends AdServerTest {
    /** What the app's listeners heard: method names, with the error code of a failure. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{InterstitialAdListener.class, RewardedAdListener.class, BannerAdListener.class},
            (proxy, method, args) -> {
                Object code = args[args.length - 1];
                events.add(method.getName() + (code instanceof Integer ? " " + code : ""));
                return null;
            });
    private Activity activity;

    @BeforeClass
    public static void hyprmxPartners() throws Exception {
        server.stop();
        server = new AdServer(0, "src/test/resources/adserver-hyprmx.json");
        System.setProperty(HttpMessage.BASE_URL_PROPERTY, server.baseUrl());
    }

    @Before
    public void anActivity() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void init(String apiKey) throws Exception {
        ElviZaAds.init(activity, apiKey);
        waitFor(ElviZaAds::isInitialized);
    }

    @Test
    public void interstitialLoadsShowsAndIsDismissed() throws Exception {
        init("hyprmx-key");
        InterstitialAd ad = new InterstitialAd(activity, (InterstitialAdListener) listener);
        ad.loadAd(new AdRequest(activity), "level-1");
        waitFor(() -> events.contains("onInterstitialLoaded"));
        assertEquals("hyprmx", ad.getWinningPartnerName());

        ad.show();
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> events.contains("onInterstitialDismissed"));
        assertEquals(Arrays.asList("onInterstitialLoaded", "onInterstitialShown", "onInterstitialDismissed"), events);
    }

    @Test
    public void rewardedLoadsShowsAndCompletes() throws Exception {
        init("hyprmx-key");
        RewardedAd ad = new RewardedAd(activity, (RewardedAdListener) listener);
        ad.loadAd(new AdRequest(activity), "level-end");
        waitFor(() -> events.contains("onRewardedVideoLoaded"));

        ad.showRewardAd("coins", "10", "request-1", "user-42");
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> events.contains("onRewardedVideoDismissed"));
        assertEquals(Arrays.asList("onRewardedVideoLoaded", "onRewardedVideoShown", "onRewardedVideoCompleted",
                "onRewardedVideoDismissed"), events);
    }

    @Test
    public void bannerShowsTheHyprMXViewAndReportsItsClick() throws Exception {
        init("hyprmx-key");
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.setAdSize(AdSize.BANNER_320_50);
        activity.setContentView(banner);
        banner.loadAd(new AdRequest(activity), "home");
        waitFor(() -> banner.getChildCount() == 1);
        assertEquals("hyprmx", banner.getWinningPartnerName());

        banner.getChildAt(0).performClick();
        waitFor(() -> events.contains("onBannerAdClicked"));
    }

    @Test
    public void anEmptyPlacementFailsEachFormat() throws Exception {
        init("hyprmx-nofill-key");
        new InterstitialAd(activity, (InterstitialAdListener) listener).loadAd(new AdRequest(activity), "none");
        new RewardedAd(activity, (RewardedAdListener) listener).loadAd(new AdRequest(activity), "none");
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.setAdSize(AdSize.BANNER_320_50);
        banner.loadAd(new AdRequest(activity));

        waitFor(() -> events.size() == 3);
        assertEquals(new HashSet<>(Arrays.asList("onInterstitialFailed 0", "onRewardedVideoFailed 0",
                "onBannerAdFailed 0")), new HashSet<>(events));
    }
}
