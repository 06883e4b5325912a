package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elviza.android.ads.nimbus.NimbusFullscreenAdActivity;
import com.elviza.android.ads.nimbus.NimbusMediator;
import com.valtator.request.FANDemandProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Nimbus mediator as an app reaches it: each format through its public class, with the
 * stand-in server's Nimbus partners (src/test/resources/adserver-nimbus.json) and the stand-in
 * Nimbus SDK; with an Audience Network app id the bids are Audience Network's, drawn by
 * FANAdRenderer.
 */
public class NimbusAdsTest extends AdServerTest {
    /** What the app's listeners heard: method names. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{InterstitialAdListener.class, RewardedAdListener.class, BannerAdListener.class, PrerollAdListener.class},
            (proxy, method, args) -> events.add(method.getName()));
    private Activity activity;
    private ViewGroup content;

    @BeforeClass
    public static void addNimbusApps() throws Exception {
        JSONObject apps = new JSONObject(new String(Files.readAllBytes(Paths.get("src/test/resources/adserver-nimbus.json")),
                StandardCharsets.UTF_8)).getJSONObject("apps");
        for (Iterator<String> keys = apps.keys(); keys.hasNext(); ) {
            String key = keys.next();
            server.data.getJSONObject("apps").put(key, apps.get(key));
        }
    }

    /** Nimbus and its Audience Network demand set up anew, as in a fresh process. */
    @Before
    public void nimbusNotInitialized() throws Exception {
        Field initialized = NimbusMediator.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        FANDemandProvider.Companion.initialize(app, "");
        Cache.clearAdObjects();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    @Test
    public void nimbusAdsInEachFormat() throws Exception {
        ElviZaAds.init(activity, "nimbus-key");
        waitFor(ElviZaAds::isInitialized);
        showInterstitial("Nimbus\nnimbus ad for level-1");
        // the rewarded video plays to its end, which closes it
        showRewarded();
        waitFor(() -> events.contains("onRewardedVideoDismissed"));
        BannerAd banner = loadBanner();
        waitFor(() -> find(banner, TextView.class, "Nimbus\nnimbus ad for home") != null);

        PrerollAd preroll = new PrerollAd(activity);
        content.addView(preroll.getAdView());
        preroll.loadAd(new AdRequest(activity), AdSize.PREROLL_320_480, (PrerollAdListener) listener);
        waitFor(() -> events.contains("onPrerollAdLoaded"));
        preroll.showAd();
        waitFor(() -> events.contains("onPrerollAdShown"));
        find(preroll.getAdView(), TextView.class, "Nimbus\nnimbus ad for preroll-320x480").performClick();
        waitFor(() -> events.contains("onPrerollAdCompleted"));

        assertEquals(Arrays.asList("onInterstitialLoaded", "onInterstitialShown", "onInterstitialClicked",
                "onInterstitialDismissed", "onRewardedVideoLoaded", "onRewardedVideoShown", "onRewardedVideoCompleted",
                "onRewardedVideoDismissed", "onPrerollAdLoaded", "onPrerollAdShown", "onPrerollAdClicked",
                "onPrerollAdCompleted"), events);
    }

    @Test
    public void audienceNetworkBidsDrawnByTheFanRenderer() throws Exception {
        ElviZaAds.init(activity, "nimbus-fan-key");
        waitFor(ElviZaAds::isInitialized);
        showInterstitial("Audience Network\nlevel-1");
        showRewarded();
        waitFor(() -> events.contains("onRewardedVideoShown"));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "Close").performClick();
        waitFor(() -> events.contains("onRewardedVideoDismissed"));
        BannerAd banner = loadBanner();
        waitFor(() -> find(banner, TextView.class, "Audience Network\nhome") != null);

        assertEquals(Arrays.asList("onInterstitialLoaded", "onInterstitialShown", "onInterstitialClicked",
                "onInterstitialDismissed", "onRewardedVideoLoaded", "onRewardedVideoShown", "onRewardedVideoCompleted",
                "onRewardedVideoDismissed"), events);
    }

    /** Loads an interstitial and shows it; the app clicks the ad (its text given) and closes it. */
    private void showInterstitial(String adText) throws Exception {
        InterstitialAd interstitial = new InterstitialAd(activity, (InterstitialAdListener) listener);
        interstitial.loadAd(new AdRequest(activity), "level-1");
        waitFor(() -> events.contains("onInterstitialLoaded"));
        assertEquals("nimbus", interstitial.getWinningPartnerName());
        interstitial.show();
        Activity adActivity = startAdActivity();
        waitFor(() -> events.contains("onInterstitialShown"));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(dialog, TextView.class, adText).performClick();
        find(dialog, Button.class, "Close").performClick();
        waitFor(() -> events.contains("onInterstitialDismissed"));
        assertTrue(adActivity.isFinishing());
    }

    private void showRewarded() throws Exception {
        RewardedAd rewarded = new RewardedAd(activity, (RewardedAdListener) listener);
        rewarded.loadAd(new AdRequest(activity), "level-end");
        waitFor(() -> events.contains("onRewardedVideoLoaded"));
        rewarded.showRewardAd("coins", "10", "request-1", "user-42");
        startAdActivity();
    }

    /** A 300x250 banner for the placement "home", loading. */
    private BannerAd loadBanner() {
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.setAdSize(AdSize.MEDIUM_RECTANGLE_300_250);
        content.addView(banner);
        banner.loadAd(new AdRequest(activity), "home");
        return banner;
    }

    /** Starts the full-screen activity that show() asked for, as the system does. */
    private Activity startAdActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NimbusFullscreenAdActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NimbusFullscreenAdActivity.class, intent).setup().get();
    }

    /** The view of a type showing a text, or null. */
    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
