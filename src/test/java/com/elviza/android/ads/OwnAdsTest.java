/*
 * Exercises the SDK's own chocolate ads end to end: loading through the public classes, showing in
 * ChocolateAdActivity, ChocolatePrerollActivity or the banner's own view, clicking the video
 * surface, and checking both the listener events and the VAST tracking pixels and measurement
 * requests the server records. A per-test media duration set through Robolectric's
 * ShadowMediaPlayer controls how quickly videos reach their quartiles, skip offset and end, and a
 * few tests set their own duration or a playback error before loading. Other tests build
 * VASTPlayer, BannerMediationManager or ChocolateBannerAd directly to reach behaviour the public
 * classes hide.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The SDK's own ads (the chocolate partner) in each format, from the public class to the app's
 * listener, against the stand-in ad server; media lasts 2 s.
 */
public class OwnAdsTest extends AdServerTest {
    @Before
    public void mediaLasts2s() {
        // Every media source is reported to last 2000 ms, short enough for videos to finish within
        // the waits; tests that need other timing replace this provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @Test
    public void interstitialShowsInTheAdActivityAndTheNextOneComesFromTheCache() throws Exception {
        // This key's app has chocolate partners, so the SDK's own ads win the auction.
        init(activity, "choc-key", false);
        InterstitialAd ad = new InterstitialAd(activity, (InterstitialAdListener) listener);
        ad.loadAd(new AdRequest(activity), "level-1");
        waitFor(() -> events.contains("onInterstitialLoaded"));
        assertEquals("chocolate", ad.getWinningPartnerName());

        ad.show();
        Activity adActivity = startAdActivity(ChocolateAdActivity.class);
        waitFor(() -> events.contains("onInterstitialShown"));
        // The ad has no button; clicking the video surface counts as the click.
        find(adActivity.getWindow().getDecorView(), SurfaceView.class, null).performClick();
        waitFor(() -> events.contains("onInterstitialDismissed"));
        assertEquals(Arrays.asList("onInterstitialLoaded", "onInterstitialShown", "onInterstitialClicked",
                "onInterstitialDismissed"), events);
        assertTrue(adActivity.isFinishing());
        // Pixels are matched by partner id 901, the interstitial partner's, collected by pixels()
        // below.
        waitFor(() -> pixels("901").containsAll(Arrays.asList("impression", "start", "click", "complete")));
        waitFor(() -> measures().containsAll(Arrays.asList("vi", "cl")));

        // the dismissal prefetched the next ad into the cache, where the next load finds it
        waitFor(() -> InternalInterstitialAd.isCached(activity, "level-1", false));
        // Counts the interstitial auctions so far; an equal count after the next load proves the
        // load sent no auction.
        long auctions = count("POST /adrerver/ssp/getconfig {\"apikey\":\"choc-key\",\"ad_unit\":\"interstitial");
        // Cleared so the second load's loaded event is waited for anew.
        events.clear();
        new InterstitialAd(activity, (InterstitialAdListener) listener).loadAd(new AdRequest(activity), "level-1");
        waitFor(() -> events.contains("onInterstitialLoaded"));
        assertEquals(auctions, count("POST /adrerver/ssp/getconfig {\"apikey\":\"choc-key\",\"ad_unit\":\"interstitial"));
        // The load took the cached ad, which leaves the cache empty for this placement.
        assertFalse(InternalInterstitialAd.isCached(activity, "level-1", false));
    }

    @Test
    public void anAuctionPartnerWithoutANameLeavesTheOthersToFill() throws Exception {
        // Adds an app whose first partner has an id and format but no name, followed by choc-key's
        // first partner; the nameless one must not stop the named one from winning.
        JSONObject apps = server.data.getJSONObject("apps");
        apps.put("noname-key", new JSONObject().put("partners", new JSONArray()
                .put(new JSONObject().put("partner_id", "905").put("ad_format", "interstitial|320x480"))
                .put(apps.getJSONObject("choc-key").getJSONArray("partners").get(0))));
        init(activity, "noname-key", false);
        InterstitialAd ad = new InterstitialAd(activity, (InterstitialAdListener) listener);
        ad.loadAd(new AdRequest(activity), "level-1");
        waitFor(() -> events.contains("onInterstitialLoaded"));
        assertEquals("chocolate", ad.getWinningPartnerName());
    }

    @Test
    public void rewardedThroughAVastWrapperCompletesWithEveryPixel() throws Exception {
        init(activity, "choc-key", false);
        RewardedAd ad = new RewardedAd(activity, (RewardedAdListener) listener);
        ad.loadAd(new AdRequest(activity), "level-end");
        waitFor(() -> events.contains("onRewardedVideoLoaded"));

        // Shown with no click: the 2 s video plays to its end, which completes and dismisses it.
        ad.showRewardAd("coins", "10", "request-1", "user-42");
        startAdActivity(ChocolateAdActivity.class);
        waitFor(() -> events.contains("onRewardedVideoDismissed"));
        assertEquals(Arrays.asList("onRewardedVideoLoaded", "onRewardedVideoShown", "onRewardedVideoCompleted",
                "onRewardedVideoDismissed"), events);
        // the wrapper's impression pixel as well as the inline ad's
        waitFor(() -> pixels("902").containsAll(Arrays.asList("wrapperImpression", "impression", "complete")));
        waitFor(() -> measures().contains("vi"));
    }

    @Test
    public void bannerFromXmlAttributesShowsTheWinningViewAndCountsItsImpression() throws Exception {
        init(activity, "choc-key", false);
        // Size and placement come only from these XML attributes; no loadAd is called below, so
        // attaching the view is what starts the load.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ElviZaAdSize, "1").addAttribute(R.attr.ElviZaAdPlacement, "home").build();
        BannerAd banner = new BannerAd(activity, attrs);
        banner.setBannerAdListener((BannerAdListener) listener);
        content.addView(banner);
        waitFor(() -> banner.getChildCount() == 1);
        assertEquals("chocolate", banner.getWinningPartnerName());
        // Banner auctions are sent with ad_unit "inview".
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("\"ad_unit\":\"inview\"")));

        waitFor(() -> pixels("903").contains("impression"));
        find(banner, SurfaceView.class, null).performClick();
        // The click is followed by the ad playing to its end, which closes the banner.
        waitFor(() -> events.contains("onBannerAdClosed"));
        // No loaded event is recorded for banners, so the list holds only the click and the close.
        assertEquals(Arrays.asList("onBannerAdClicked", "onBannerAdClosed"), events);
        waitFor(() -> measures().containsAll(Arrays.asList("vi", "cl")));
    }

    @Test
    public void prerollPlaysInItsViewOnceShown() throws Exception {
        init(activity, "choc-key", false);
        PrerollAd ad = new PrerollAd(activity);
        content.addView(ad.getAdView());
        ad.loadAd(new AdRequest(activity), AdSize.PREROLL_320_480, (PrerollAdListener) listener);
        waitFor(() -> events.contains("onPrerollAdLoaded"));
        assertTrue(ad.isReady());

        // paused and resumed before it shows, it still runs its timer and tracks its quartiles
        ad.onPause();
        ad.onResume();
        ad.showAd();
        waitFor(() -> events.contains("onPrerollAdShown"));
        find(ad.getAdView(), SurfaceView.class, null).performClick();
        waitFor(() -> events.contains("onPrerollAdCompleted"));
        assertEquals(Arrays.asList("onPrerollAdLoaded", "onPrerollAdShown", "onPrerollAdClicked",
                "onPrerollAdCompleted"), events);
        // On the 2 s media the first quartile and midpoint fall at 500 and 1000 ms, before the
        // complete pixel.
        waitFor(() -> pixels("904").containsAll(Arrays.asList("impression", "firstQuartile", "midpoint", "click", "complete")));
        waitFor(() -> measures().containsAll(Arrays.asList("vi", "cl")));
    }

    @Test
    public void aFullScreenPrerollPlaysInItsOwnScreenForTheAppsPlacement() throws Exception {
        init(activity, "choc-key", false);
        // With this size the load opens ChocolatePrerollActivity rather than using an ad view, and
        // no listener event is recorded for the load itself.
        new PrerollAd(activity).loadAd(new AdRequest(activity), new AdSize(-1, -2), "pre-roll-home", (PrerollAdListener) listener);
        ChocolatePrerollActivity screen = startAdActivity(ChocolatePrerollActivity.class);
        // The placement passed to loadAd reaches the screen as an intent extra.
        assertEquals("pre-roll-home", screen.getIntent().getStringExtra(LVDOConstants.EXTRA_CHOCOLATE_AD_PLACEMENT));
        waitFor(() -> events.contains("onPrerollAdShown"));
        find(screen.getWindow().getDecorView(), SurfaceView.class, null).performClick();
        waitFor(() -> events.contains("onPrerollAdCompleted"));
        // No loaded event: the full-screen preroll reports shown directly.
        assertEquals(Arrays.asList("onPrerollAdShown", "onPrerollAdClicked", "onPrerollAdCompleted"), events);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withNoMatchingPartnerEachFormatFailsWithNoFill() throws Exception {
        // The empty config starts successfully but leaves every format without a matching partner.
        init(activity, "empty-key", false);
        new InterstitialAd(activity, (InterstitialAdListener) listener).loadAd(new AdRequest(activity), "none");
        new RewardedAd(activity, (RewardedAdListener) listener).loadAd(new AdRequest(activity), "none");
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.setAdSize(AdSize.MEDIUM_RECTANGLE_300_250);
        banner.loadAd(new AdRequest(activity));
        new PrerollAd(activity).loadAd(new AdRequest(activity), AdSize.PREROLL_320_480, (PrerollAdListener) listener);

        // Four loads at once may fail in any order, so the wait counts events and the check
        // compares sets; each failure has code 0.
        waitFor(() -> events.size() == 4);
        assertEquals(new HashSet<>(Arrays.asList("onInterstitialFailed 0", "onRewardedVideoFailed 0",
                "onBannerAdFailed 0", "onPrerollAdFailed 0")), new HashSet<>(events));
    }

    @Test
    public void vastPlayerCountsDownToTheSkipOffsetAndTracksQuartilesAndTheSkip() throws Exception {
        // 8000 ms of media outlasts the 5 s skip offset, so the skip button appears before the
        // video ends.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        // The whole raw vast4 resource is read into one string, since the \A delimiter matches
        // only at the input's start; the URL callback does nothing.
        VASTXmlParser vast = new VASTXmlParser(url -> { }, new Scanner(
                activity.getResources().openRawResource(R.raw.vast4), "UTF-8").useDelimiter("\\A").next());
        // Built directly with no init or auction, so only the player's own behaviour is tested.
        VASTPlayer player = new VASTPlayer(activity, vast, "interstitial", AdSize.PREROLL_320_480, "p");
        player.setFullScreenListener(new ChocolateFullScreenAdListener() {
            @Override
            public void onInterstitialShown(ChocolateFullScreenAd ad) {
                events.add("shown");
            }

            @Override
            public void onInterstitialDismissed(ChocolateFullScreenAd ad) {
                events.add("dismissed");
            }
        });
        content.addView(player);
        long start = SystemClock.uptimeMillis();
        player.playVastVideoAd(0);

        // The first TextView found is taken as the skip label; it appears only once playback has
        // begun.
        waitFor(() -> find(player, TextView.class, null) != null);
        TextView skip = find(player, TextView.class, null);
        waitFor(() -> skip.getText().toString().startsWith("Skip in "));
        // The label counts down as "Skip in ..." and turns to "Skip" once the offset passes.
        waitFor(() -> skip.getText().toString().equals("Skip"));
        // the VAST offset (5 s), not the default (7 s)
        long elapsed = SystemClock.uptimeMillis() - start;
        // Started just before playVastVideoAd, so with a 5 s offset the elapsed time falls between
        // 5000 and 7000 ms, which a 7 s default would not meet.
        assertTrue(elapsed + " ms", elapsed >= 5000 && elapsed < 7000);
        // This player's pixels come as /track?ad=vast4 requests, the second form pixels() accepts.
        waitFor(() -> pixels("vast4").containsAll(Arrays.asList("impression", "start", "firstQuartile", "midpoint")));

        skip.performClick();
        waitFor(() -> pixels("vast4").containsAll(Arrays.asList("skip", "closeLinear")));
        assertEquals(Arrays.asList("shown", "dismissed"), events);
        // The skip ends playback early, so the complete pixel is never sent.
        assertFalse(pixels("vast4").contains("complete"));
    }

    @Test
    public void aBannerWithNoListenerTakesItsClickAndClose() throws Exception {
        init(activity, "choc-key", false);
        // The internal banner is given no listener, and loadBanner gets null as its last argument,
        // so the click and close must be handled without one.
        BannerMediationManager banner = new BannerMediationManager(activity,
                new InternalBannerAd(activity, AdSize.MEDIUM_RECTANGLE_300_250, null));
        banner.loadBanner(activity, new AdRequest(activity), "home", null);
        // The manager sets winner when the auction ends; its view may come later, hence both
        // checks.
        waitFor(() -> banner.winner != null && banner.winner.getAdView() != null);
        content.addView(banner.winner.getAdView());
        find(banner.winner.getAdView(), SurfaceView.class, null).performClick();
        // the ad plays to its end, which closes it
        waitFor(() -> pixels("903").containsAll(Arrays.asList("click", "complete")));
    }

    @Test
    public void aPrerollPlaysFullScreenAgainAfterItsFirstScreenClosed() throws Exception {
        init(activity, "choc-key", false);
        PrerollAd ad = new PrerollAd(activity);
        // The same PrerollAd is loaded twice, each time opening a new full-screen screen.
        for (int i = 0; i < 2; i++) {
            // the screen's own load comes at least 2 s after the last one, else it is refused
            Thread.sleep(i * 2000L);
            events.clear();
            ad.loadAd(new AdRequest(activity), new AdSize(-1, -2), "pre-roll-home", (PrerollAdListener) listener);
            ChocolatePrerollActivity screen = startAdActivity(ChocolatePrerollActivity.class);
            waitFor(() -> events.contains("onPrerollAdCompleted"));
            // Not clicked, so each pass records only shown and completed.
            assertEquals(Arrays.asList("onPrerollAdShown", "onPrerollAdCompleted"), events);
            assertTrue(screen.isFinishing());
        }
    }

    /** The events of the VAST pixels the server got for an ad (partner id or test tag). */
    private static Set<String> pixels(String ad) {
        // Takes both pixel URL forms, keeps the event parameter's letters, and collects them as a
        // set, so a repeated pixel counts once; a request with no event parameter stays whole and
        // matches no event name.
        return server.requests.stream()
                .filter(r -> r.startsWith("GET /adrerver/vast/track?partner=" + ad + "&") || r.startsWith("GET /track?ad=" + ad + "&"))
                .map(r -> r.replaceAll(".*[?&]event=([A-Za-z]+).*", "$1"))
                .collect(Collectors.toSet());
    }

    @Test
    public void aRewardedAdWhosePlaybackFailsReportsTheFailureAndNoReward() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(2000, 0);
            // Playback fails 100 ms into the 2 s media with MEDIA_ERROR_UNKNOWN.
            media.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return media;
        });
        init(activity, "choc-key", false);
        RewardedAd ad = new RewardedAd(activity, (RewardedAdListener) listener);
        ad.loadAd(new AdRequest(activity), "level-end");
        waitFor(() -> events.contains("onRewardedVideoLoaded"));

        ad.showRewardAd("coins", "10", "request-1", "user-42");
        Activity adActivity = startAdActivity(ChocolateAdActivity.class);
        // The error finishes the ad activity; waiting also for a second event makes sure the
        // failure has been reported.
        waitFor(() -> adActivity.isFinishing() && events.size() > 1);
        // Only the load and a show error with code 3: no shown, completed or dismissed event, so
        // no reward.
        assertEquals(Arrays.asList("onRewardedVideoLoaded", "onRewardedVideoShownError 3"), events);
    }

    @Test
    public void vastPlayerResumedBeforeItsFirstTickReportsShownOncePerPreparation() throws Exception {
        // 4000 ms of media gives the pause and resume below time to act before the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        VASTXmlParser vast = new VASTXmlParser(url -> { }, new Scanner(
                activity.getResources().openRawResource(R.raw.vast4), "UTF-8").useDelimiter("\\A").next());
        VASTPlayer player = new VASTPlayer(activity, vast, "preroll", AdSize.PREROLL_320_480, "p");
        player.setPrerollListener((PrerollAdListener) listener);
        content.addView(player);
        player.playVastVideoAd(0);
        // Paused and resumed straight after playVastVideoAd, before playback has ticked.
        player.pausePlayback();
        player.resumePlayback();

        waitFor(() -> events.contains("onPrerollAdCompleted"));
        // The test expects exactly two shown events for one playback.
        assertEquals(2, events.stream().filter("onPrerollAdShown"::equals).count());
    }

    @Test
    public void aBannerPausedAndResumedWithItsScreenPlaysToItsEnd() throws Exception {
        init(activity, "choc-key", false);
        BannerAd banner = new BannerAd(activity);
        banner.setBannerAdListener((BannerAdListener) listener);
        banner.setAdSize(AdSize.MEDIUM_RECTANGLE_300_250);
        content.addView(banner);
        banner.loadAd(new AdRequest(activity));
        waitFor(() -> pixels("903").contains("impression"));

        banner.onPause();
        // Pausing and resuming with the screen must not stop the banner's video, which has to
        // reach its end and close.
        banner.onResume();
        waitFor(() -> events.contains("onBannerAdClosed"));
    }

    @Test
    public void aDetachedBannerHearsNoMoreScrolls() throws Exception {
        // The anonymous subclass records each scroll notice so the test can count them.
        ChocolateBannerAd banner = new ChocolateBannerAd(activity, AdSize.MEDIUM_RECTANGLE_300_250, "p") {
            @Override
            public void onScrollChanged() {
                events.add("scrolled");
            }
        };
        content.addView(banner);
        // Once laid out the banner is attached and listening for scrolls.
        waitFor(banner::isLaidOut);
        // ViewTreeObserver's scroll dispatch is not public API, so it is called through
        // reflection.
        ReflectionHelpers.callInstanceMethod(content.getViewTreeObserver(), "dispatchOnScrollChanged");
        content.removeView(banner);
        ReflectionHelpers.callInstanceMethod(content.getViewTreeObserver(), "dispatchOnScrollChanged");
        // Only the scroll sent while attached is heard; after removeView the banner gets no more.
        assertEquals(Arrays.asList("scrolled"), events);
    }
}
