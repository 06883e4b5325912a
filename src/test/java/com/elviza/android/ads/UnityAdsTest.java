package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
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
 * The Unity Ads mediator in each format, from the public class to the app's listener, with the
 * stand-in ad server on this network's partners (src/test/resources/adserver-unity.json).
 */
public class UnityAdsTest extends AdServerTest {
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
    public static void unityPartners() throws Exception {
        server.stop();
        server = new AdServer(0, "src/test/resources/adserver-unity.json");
        System.setProperty(HttpMessage.BASE_URL_PROPERTY, server.baseUrl());
    }

    @Before
    public void anActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Inits the SDK and lets its prefetch (rewarded, then interstitial) end before the test's own loads. */
    private void init(String apiKey) throws Exception {
        ElviZaAds.init(activity, apiKey);
        waitFor(() -> InternalInterstitialAd.isCached(activity, null, false));
    }

    @Test
    public void interstitialShowsUnitysDialogAndReportsShownClickedDismissed() throws Exception {
        init("unity-key");
        InterstitialAd ad = new InterstitialAd(activity, (InterstitialAdListener) listener);
        ad.loadAd(new AdRequest(activity), "unity-level");
        waitFor(() -> events.contains("onInterstitialLoaded"));
        assertEquals("unity", ad.getWinningPartnerName());

        ad.show();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(dialog, "Unity Ads");
        click(dialog, "Close");
        waitFor(() -> events.contains("onInterstitialDismissed"));
        assertEquals(Arrays.asList("onInterstitialLoaded", "onInterstitialShown", "onInterstitialClicked",
                "onInterstitialDismissed"), events);
    }

    @Test
    public void rewardedReportsItsCompletionBeforeTheDismissal() throws Exception {
        init("unity-key");
        RewardedAd ad = new RewardedAd(activity, (RewardedAdListener) listener);
        ad.loadAd(new AdRequest(activity), "unity-level-end");
        waitFor(() -> events.contains("onRewardedVideoLoaded"));
        assertEquals("unity", ad.getWinningPartnerName());

        ad.showRewardAd("coins", "10", "request-1", "user-42");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close");
        waitFor(() -> events.contains("onRewardedVideoDismissed"));
        assertEquals(Arrays.asList("onRewardedVideoLoaded", "onRewardedVideoShown", "onRewardedVideoCompleted",
                "onRewardedVideoDismissed"), events);
    }

    @Test
    public void bannerShowsUnitysViewAndReportsItsClick() throws Exception {
        init("unity-key");
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.setAdSize(AdSize.BANNER_320_50);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(banner);
        banner.loadAd(new AdRequest(activity));
        waitFor(() -> banner.getChildCount() == 1);
        assertEquals("unity", banner.getWinningPartnerName());

        click(banner, "Unity Ads");
        assertEquals(Arrays.asList("onBannerAdClicked"), events);
    }

    @Test
    public void anEmptyPlacementFallsToTheNextUnityPartnerAndWithNoneLeftFailsWithNoFill() throws Exception {
        init("unity-nofill-key");
        new InterstitialAd(activity, (InterstitialAdListener) listener).loadAd(new AdRequest(activity), "unity-nofill");
        new RewardedAd(activity, (RewardedAdListener) listener).loadAd(new AdRequest(activity), "unity-nofill");
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.setAdSize(AdSize.BANNER_320_50);
        banner.loadAd(new AdRequest(activity));

        waitFor(() -> events.size() == 3);
        assertEquals(new HashSet<>(Arrays.asList("onInterstitialLoaded", "onRewardedVideoFailed 0", "onBannerAdFailed 0")),
                new HashSet<>(events));
    }

    /** Clicks the view that shows the text. */
    private static void click(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }
}
