/*
 * Drives Google ad formats through the SDK against server data added from adserver-google.json. It
 * covers interstitial, rewarded and banner ads through AdMob or Ad Manager, a preroll, an app-open
 * ad, native ads built in code and from XML, fallback when units are empty, the waterfall's
 * partner order, and ads served from the cache. Its own events list and listener hide the base
 * class's and record each callback with its String and Integer arguments, for example
 * "onInterstitialFailed p 0". @After restores the app-open and adaptive-banner switches that some
 * tests turn on.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Google mediators (AdMob: googleadmob, Ad Manager: google) as an app reaches them: each
 * format through its public class, with the stand-in server's Google partners
 * (src/test/resources/adserver-google.json) and the stand-in Google Mobile Ads SDK.
 */
public class GoogleAdsTest extends AdServerTest {
    /** What the app's listeners heard: each method with its text and number arguments (the placement too). */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Implements AppOpenAdListener as well, which the base class's listener does not.
     */
    private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{InterstitialAdListener.class, RewardedAdListener.class, BannerAdListener.class,
                    NativeAdListener.class, PrerollAdListener.class, AppOpenAdListener.class},
            (proxy, method, args) -> {
                // Arguments keep their order; anything that is not a String or Integer, such as
                // the ad object, is skipped.
                events.add(method.getName() + Arrays.stream(args).filter(a -> a instanceof String || a instanceof Integer)
                        .map(a -> " " + a).collect(Collectors.joining()));
                return null;
            });

    @BeforeClass
    public static void addGoogleApps() throws Exception {
        addApps("src/test/resources/adserver-google.json");
    }

    @After
    public void defaultSettings() {
        // Written straight to the static field, since the app-open test turns app-open ads on.
        ElvizaInternal.appOpenAdsEnabled = false;
        ElviZaAds.showAdaptiveBannerAdsWhenAvailable(false);
    }

    /** Closes the full-screen ad on show, as its close button does. */
    private static void closeTheAd() {
        // Asserts that the ad's dialog is still showing before dismissing it, so a closed or
        // missing ad fails here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
    }

    private void showsInterstitialRewardedAndBanner(String apiKey, String partner, String bannerUnit, int bannerWidth)
            throws Exception {
        // Inits with the application context, not the activity.
        init(app, apiKey, true);
        InterstitialAd interstitial = new InterstitialAd(activity, (InterstitialAdListener) listener);
        interstitial.loadAd(new AdRequest(activity), "level-1");
        waitFor(() -> events.contains("onInterstitialLoaded level-1"));
        assertEquals(partner, interstitial.getWinningPartnerName());
        interstitial.show();
        waitFor(() -> events.contains("onInterstitialShown level-1"));
        closeTheAd();
        waitFor(() -> events.contains("onInterstitialDismissed level-1"));

        RewardedAd rewarded = new RewardedAd(activity, (RewardedAdListener) listener);
        rewarded.loadAd(new AdRequest(activity), "level-end");
        waitFor(() -> events.contains("onRewardedVideoLoaded level-end"));
        assertEquals(partner, rewarded.getWinningPartnerName());
        rewarded.showRewardAd("coins", "10", "request-1", "user-42");
        waitFor(() -> events.contains("onRewardedVideoShown level-end"));
        closeTheAd();
        waitFor(() -> events.contains("onRewardedVideoDismissed level-end"));

        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        // The banner is placed in the activity's content before loadAd.
        activity.setContentView(banner);
        banner.loadAd(new AdRequest(activity), "home");
        waitFor(() -> banner.getChildCount() == 1);
        assertEquals(partner, banner.getWinningPartnerName());
        AdView bannerView = (AdView) banner.getChildAt(0);
        // The winning AdView's first child shows "Google Mobile Ads", a newline, and the unit id.
        assertEquals("Google Mobile Ads\n" + bannerUnit, ((TextView) bannerView.getChildAt(0)).getText().toString());
        // The width is in dp: 320 for the fixed banner, or the screen's width when the adaptive
        // banner applies.
        assertEquals(bannerWidth, bannerView.getAdSize().getWidth());
        bannerView.performClick();
        waitFor(() -> events.contains("onBannerAdClicked home"));

        // An exact list across all three formats: the reward completes before dismissal, and the
        // banner reports only its click.
        assertEquals(Arrays.asList("onInterstitialLoaded level-1", "onInterstitialShown level-1",
                "onInterstitialDismissed level-1", "onRewardedVideoLoaded level-end", "onRewardedVideoShown level-end",
                "onRewardedVideoCompleted level-end", "onRewardedVideoDismissed level-end", "onBannerAdClicked home"), events);
    }

    @Test
    public void adManagerShowsInterstitialRewardedAndBannerAds() throws Exception {
        // Ad Manager serves a fixed 320-wide banner from unit /1/banner.
        showsInterstitialRewardedAndBanner("gam-key", "google", "/1/banner", 320);
    }

    @Test
    @Config(qualifiers = "w411dp")
    public void adMobShowsInterstitialRewardedAndAnAdaptiveBanner() throws Exception {
        // With w411dp and adaptive banners on, the banner is expected to span the full 411 dp.
        ElviZaAds.showAdaptiveBannerAdsWhenAvailable(true);
        showsInterstitialRewardedAndBanner("admob-key", "googleadmob", "ca/banner", 411);
    }

    @Test
    public void aPrerollPlaysThroughAdManager() throws Exception {
        init(app, "gam-key", true);
        PrerollAd preroll = new PrerollAd(activity);
        activity.setContentView(preroll.getAdView());
        preroll.loadAd(new AdRequest(activity), AdSize.PREROLL_320_480, "intro", (PrerollAdListener) listener);
        waitFor(() -> events.contains("onPrerollAdLoaded intro"));
        assertEquals("google", preroll.getWinningPartnerName());

        preroll.showAd();
        // The PlayerView sits two levels down: inside the ad view's first child, as that child's
        // first child.
        PlayerView player = (PlayerView) ((ViewGroup) ((ViewGroup) preroll.getAdView()).getChildAt(0)).getChildAt(0);
        waitFor(() -> events.contains("onPrerollAdShown intro"));
        player.getAdViewGroup().performClick();
        waitFor(() -> events.contains("onPrerollAdClicked intro"));
        // Completion has already been reported by the time the click event arrives.
        assertTrue(events.contains("onPrerollAdCompleted intro"));
    }

    @Test
    public void anAppOpenAdShowsWhenTheAppComesToTheForeground() throws Exception {
        // the process lifecycle is the process's own: earlier tests' inits left their watchers on it
        LifecycleRegistry lifecycle = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // Every observer is removed through the private observerMap, so only this test's init
        // watches the foreground.
        Field observers = LifecycleRegistry.class.getDeclaredField("observerMap");
        observers.setAccessible(true);
        for (Object observer : (Iterable<?>) observers.get(lifecycle)) {
            lifecycle.removeObserver((LifecycleObserver) ((Map.Entry<?, ?>) observer).getKey());
        }

        // Records the wait screen closing, sent through LocalBroadcastManager under
        // WaitScreenActivity.closeAction.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add("wait screen closed");
            }
        }, new IntentFilter(WaitScreenActivity.closeAction));

        // The app-open request is made before init, so init picks it up.
        ElviZaAds.requestAppOpenAds("ca/appopen", true, (AppOpenAdListener) listener);
        init(app, "admob-key", true);
        // Starting androidx startup's provider starts the process lifecycle; the new activity then
        // brings the app to the foreground.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.synolix.xciptv.androidx-startup");
        Robolectric.buildActivity(Activity.class).setup();
        // The foreground shows the wait screen first, before the app-open ad.
        assertEquals(WaitScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        waitFor(() -> events.contains("onAppOpenAdShowing ca/appopen"));
        closeTheAd();
        waitFor(() -> events.contains("onAppOpenAdDismissed ca/appopen"));
        // remove is true only if the close was recorded; taking it out lets the next check ignore
        // when it arrived.
        assertTrue(events.remove("wait screen closed"));
        assertEquals(Arrays.asList("onAppOpenAdLoading ca/appopen", "onAppOpenAdShowing ca/appopen",
                "onAppOpenAdDismissed ca/appopen"), events);
    }

    @Test
    public void aNativeAdInCodeShowsTheMediumTemplateThroughAdMob() throws Exception {
        init(app, "admob-key", true);
        NativeAd medium = new NativeAd(activity);
        medium.setTemplate(NativeAd.TEMPLATE_MEDIUM);
        medium.setNativeAdListener((NativeAdListener) listener);
        activity.setContentView(medium);
        medium.loadAd(new AdRequest(activity), "feed");
        waitFor(() -> events.contains("onNativeAdLoaded feed"));

        assertEquals("googleadmob", medium.getWinningPartnerName());
        assertEquals("Google Mobile Ads ca/native", ((TextView) medium.findViewById(R.id.primary)).getText().toString());
        assertEquals("A plain native ad for ca/native", ((TextView) medium.findViewById(R.id.body)).getText().toString());
        // The medium template's media container holds exactly one view.
        assertEquals(1, ((ViewGroup) medium.findViewById(R.id.media_view_container)).getChildCount());
        medium.findViewById(R.id.cta).performClick();
        waitFor(() -> events.contains("onNativeAdClicked feed"));
    }

    @Test
    public void aNativeAdFromXmlShowsTheSmallTemplateThroughAdManager() throws Exception {
        init(app, "gam-key", true);
        // The placement "list" and template "0" come from attributes, and no loadAd call follows:
        // attaching the view starts the load.
        NativeAd small = new NativeAd(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ElvizaNativeAdPlacement, "list")
                .addAttribute(R.attr.ElvizaNativeAdTemplate, "0")
                .build());
        small.setNativeAdListener((NativeAdListener) listener);
        activity.setContentView(small);
        waitFor(() -> events.contains("onNativeAdLoaded list"));

        assertEquals("google", small.getWinningPartnerName());
        assertEquals("Google Mobile Ads /1/native", ((TextView) small.findViewById(R.id.primary)).getText().toString());
        // The small template has no media container.
        assertNull(small.findViewById(R.id.media_view_container));
    }

    @Test
    public void theWaterfallPutsPartnersWithoutAnOrderAfterThoseWithOne() {
        // Needs no server: only the comparator is exercised.
        Partner unordered = new Partner(), first = new Partner(), second = new Partner();
        unordered.setYieldValue(2);
        first.setOrder(1);
        first.setYieldValue(1);
        second.setOrder(2);
        second.setYieldValue(3);
        List<Partner> partners = new ArrayList<>(Arrays.asList(unordered, first, second));
        Collections.sort(partners, Mediator.partnerComparator);
        // Partner first comes before unordered despite its lower yield (1 against 2), because any
        // order beats none.
        assertEquals(Arrays.asList(first, second, unordered), partners);
    }

    @Test
    public void anEmptyUnitIdFallsToTheRelatedPartnerElseFails() throws Exception {
        // Passes false: this key's prefetch is not waited on.
        init(app, "nofill-key", false);
        // banner: the empty unit comes first (higher yield), the related partner fills
        BannerAd banner = new BannerAd(activity);
        // This banner has no listener, so events holds only the other four formats' failures.
        banner.loadAd(new AdRequest(activity), "home");
        // interstitial: both partners have an empty unit
        new InterstitialAd(activity, (InterstitialAdListener) listener).loadAd(new AdRequest(activity), "p");
        new RewardedAd(activity, (RewardedAdListener) listener).loadAd(new AdRequest(activity), "p");
        NativeAd nativeAd = new NativeAd(activity);
        nativeAd.setNativeAdListener((NativeAdListener) listener);
        nativeAd.loadAd(new AdRequest(activity), "p");
        new PrerollAd(activity).loadAd(new AdRequest(activity), AdSize.PREROLL_320_480, "p", (PrerollAdListener) listener);

        // Waits for all four failures and for the banner's single child.
        waitFor(() -> events.size() == 4 && banner.getChildCount() == 1);
        assertEquals(new HashSet<>(Arrays.asList("onInterstitialFailed p 0", "onRewardedVideoFailed p 0",
                "onNativeAdFailed p 0", "onPrerollAdFailed p 0")), new HashSet<>(events));
        AdView bannerView = (AdView) banner.getChildAt(0);
        assertEquals("Google Mobile Ads\n/1/banner", ((TextView) bannerView.getChildAt(0)).getText().toString());
        // the interstitial's first unit failed within the waterfall's time: an empty response ("ui"), not a timeout
        waitFor(() -> {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)); // posts the stored trackers
            // 623 and 624 are the partner ids whose tracker measures are checked.
            return measures("623", "624").contains("ui");
        });
        // No "ui_to" measure is recorded for those partners.
        assertFalse(measures("623", "624").contains("ui_to"));
    }

    @Test
    public void adsTakenFromTheCacheReportTheirPlacement() throws Exception {
        init(app, "gam-key", true);
        // each ad's dismissal prefetches the next one for its placement into the cache
        InterstitialAd interstitial = new InterstitialAd(activity, (InterstitialAdListener) listener);
        interstitial.loadAd(new AdRequest(activity), "level-1");
        waitFor(() -> events.contains("onInterstitialLoaded level-1"));
        interstitial.show();
        waitFor(() -> events.contains("onInterstitialShown level-1"));
        closeTheAd();
        // Waits until the dismissal's prefetch has cached an interstitial for "level-1".
        waitFor(() -> InternalInterstitialAd.isCached(activity, "level-1", false));
        RewardedAd rewarded = new RewardedAd(activity, (RewardedAdListener) listener);
        rewarded.loadAd(new AdRequest(activity), "level-end");
        waitFor(() -> events.contains("onRewardedVideoLoaded level-end"));
        rewarded.showRewardAd("coins", "10", "request-1", "user-42");
        waitFor(() -> events.contains("onRewardedVideoShown level-end"));
        closeTheAd();
        int orientation = activity.getResources().getConfiguration().orientation;
        // The rewarded cache is keyed by placement and orientation, and the entry must also be
        // ready, not merely present.
        waitFor(() -> InternalRewardedAd.getCachedAd("level-end", orientation) != null
                && InternalRewardedAd.getCachedAd("level-end", orientation).isReady());

        // Cleared so that only the cached ads' events are checked.
        events.clear();
        InterstitialAd cachedInterstitial = new InterstitialAd(activity, (InterstitialAdListener) listener);
        cachedInterstitial.loadAd(new AdRequest(activity), "level-1");
        waitFor(() -> events.contains("onInterstitialLoaded level-1"));
        cachedInterstitial.show();
        // The second show() of the same ad is expected to fail with code 7.
        cachedInterstitial.show();
        RewardedAd cachedRewarded = new RewardedAd(activity, (RewardedAdListener) listener);
        cachedRewarded.loadAd(new AdRequest(activity), "level-end");
        waitFor(() -> events.contains("onRewardedVideoLoaded level-end"));
        cachedRewarded.showRewardAd("coins", "10", "request-1", "user-42");
        cachedRewarded.showRewardAd("coins", "10", "request-1", "user-42");
        // the second show of each fails as already shown, for the ad's own placement
        assertTrue(events.toString(), events.contains("onInterstitialFailed level-1 7"));
        assertTrue(events.toString(), events.contains("onRewardedVideoFailed level-end 7"));
    }
}
