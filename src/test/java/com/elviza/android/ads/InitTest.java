/*
 * Checks SDK start-up: fetching the app's config from the ad server, caching it on disk, building
 * the partner list, and the prefetch auctions that follow, plus the failure, empty-config and
 * bypass paths. Tests call the public ElviZaAds entry points or the ChocolateInternal and
 * ChocolateInternalNonActivity singletons directly, then read state back from ChocolateInternal
 * and from the requests the server recorded. Segment properties and the network shown as active
 * must be set before init, because they are read into the auction requests it sends.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class InitTest extends AdServerTest {
    @Test
    public void initFetchesAndCachesTheConfigAndPrefetches() throws Exception {
        // Set before init so the segment appears in the prefetch auction bodies checked below as
        // the "custom" object.
        ElviZaAds.setCustomSegmentProperty(app, "tier", "gold");
        // A connected Wi-Fi network is reported as active so the auction request carries
        // connection_type "wifi".
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ElviZaAds.init(app, "test-key");
        // Two config posts are the two prefetch auctions init starts on success; waiting for both
        // lets the request order be checked.
        waitFor(() -> count("POST /adrerver/ssp/getconfig") == 2);

        assertTrue(ElviZaAds.isInitialized());
        assertEquals(new HashSet<>(Arrays.asList("google", "googleadmob", "applovin")),
                ChocolateInternal.getInstance().getPartners().keySet());
        Partner banner = ChocolateInternal.getInstance().getPartners().get("google").get(0);
        assertEquals("banner", banner.getType());
        // The partner's size is implied by its type rather than set by the test.
        assertEquals(AdSize.BANNER_320_50, banner.getImpliedSize());
        assertEquals("Test App", ChocolateInternal.appName);
        // The fetched config is cached in the app's files directory under a file named after the
        // app key.
        assertTrue(new File(app.getFilesDir(), "test-key").exists());
        // rewarded first, then interstitial, each with the app's segments (trackers of earlier auctions may come between)
        List<String> auctions = server.requests.stream().filter(r -> r.startsWith("POST /adrerver/ssp/getconfig"))
                .collect(Collectors.toList());
        assertTrue(auctions.get(0).contains("\"ad_unit\":\"rewardvideo\""));
        assertTrue(auctions.get(1).contains("\"ad_unit\":\"interstitial\""));
        assertTrue(auctions.get(1).contains("\"custom\":{\"tier\":\"gold\"}"));
        assertTrue(auctions.get(0).contains("\"connection_type\":\"wifi\""));
    }

    @Test
    public void aFailingServerIsTriedAgainThenInitFails() throws Exception {
        // This key matches no app, so the server fails the config request.
        ElviZaAds.init(app, "unknown-key");
        waitFor(() -> ChocolateInternal.getInstance().getState() == ChocolateInternal.InitState.failed);

        // One attempt plus one retry, then the state becomes failed and init stops.
        assertEquals(2, count("GET /adrerver/ssp/getinitconfig/unknown-key/"));
        assertFalse(ElviZaAds.isInitialized());
    }

    @Test
    public void anEmptyConfigIsReportedAsSuccess() throws Exception {
        // The non-activity init reports success at once, since events is checked with no wait;
        // ChocolateInternal's init reports later, so it needs waitFor.
        ChocolateInternalNonActivity.getInstance().init(app, "empty-key", initCallback);
        assertEquals(Arrays.asList("onSuccess"), events);
        ChocolateInternal.getInstance().init(app, "empty-key", null, initCallback);
        waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("onSuccess", "onSuccess"), events);
    }

    @Test
    public void bypassAllAdsSkipsInit() throws Exception {
        // In this mode init returns before doing anything, so no request reaches the server.
        ElviZaAds.setAutomatedTestMode(ElviZaAds.AutomatedTestMode.BYPASS_ALL_ADS);
        ElviZaAds.init(app, "test-key");
        // There is nothing to wait for when checking that nothing happens, so a fixed pause gives
        // any stray work time to show.
        Thread.sleep(300);

        assertFalse(ChocolateInternal.getInstance().isInitializing());
        assertTrue(server.requests.isEmpty());
    }
}
