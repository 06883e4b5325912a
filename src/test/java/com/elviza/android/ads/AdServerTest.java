package com.elviza.android.ads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import adserver.AdServer;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests of the SDK against the stand-in ad server, each starting from the SDK's process-wide
 * state as a fresh process has it (Robolectric keeps static state from one test to the next).
 */
@RunWith(RobolectricTestRunner.class)
abstract class AdServerTest {
    static AdServer server;
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AdServer(0, "src/test/resources/adserver.json");
        System.setProperty(HttpMessage.BASE_URL_PROPERTY, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(HttpMessage.BASE_URL_PROPERTY);
    }

    @Before
    public void freshProcess() throws Exception {
        Constructor<ChocolateInternal> constructor = ChocolateInternal.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        setStatic(ChocolateInternal.class, "instance", constructor.newInstance());
        setStatic(ChocolateInternal.class, "receiverRegistered", false);
        setStatic(Chocolate.class, "appContext", null);
        setStatic(GDPRUtil.class, "subjectToGdpr", null);
        setStatic(GDPRUtil.class, "consentString", "cannot_be_this");
        setStatic(GDPRCountryHelper.class, "lastCountryCheckTime", null);
        GDPRUtil.setGdprStatus(null);
        GDPRUtil.setGdprCheckTimer(null);
        LVDOAdUtil.setApiKey(null);
        TrackingDb.closeDb();
        CountryFilter.partnerCountries = null;
        // each format's load throttle counts from the last load, and the clock starts over each test
        setStatic(InternalInterstitialAd.class, "lastRequestTime", 0L);
        setStatic(InternalRewardedAd.class, "lastLoadTime", 0L);
        setStatic(InternalPreRollVideoAd.class, "lastLoadTime", 0L);
        // no ad that an earlier test prefetched, and no partner's request still counted as running
        clearStatic(InternalInterstitialAd.class, "cache");
        clearStatic(InternalRewardedAd.class, "adCache");
        clearStatic(MediationStateManager.class, "requestsInProgress");
        ElviZaAds.setAutomatedTestMode(null);
        // loaded ads that a test left in the caches (a prefetch finds them and asks for none)
        ElviZaAds.clearAdCache();
        clearStaticMap(InternalInterstitialAd.class, "cache");
        clearStaticMap(InternalRewardedAd.class, "adCache");
        setStatic(InternalInterstitialAd.class, "lastRequestTime", 0L);
        InternalRewardedAd.setLastLoadTime(0);
        server.data.put("countryCode", "US");
        server.trackerStatus = 200;
        server.requests.clear();
        server.trackerPosts.clear();
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 20 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met");
    }

    /** Adds the apps of another data file to the running server's. */
    static void addApps(String dataFile) throws Exception {
        JSONObject apps = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                .getJSONObject("apps");
        for (Iterator<String> keys = apps.keys(); keys.hasNext(); ) {
            String key = keys.next();
            server.data.getJSONObject("apps").put(key, apps.get(key));
        }
    }

    static long count(String requestPrefix) {
        return server.requests.stream().filter(r -> r.startsWith(requestPrefix)).count();
    }

    private static void clearStaticMap(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
    }
}
