/*
 * Base of the SDK's Robolectric tests. Each test class gets one local AdServer, built with port 0
 * and a JSON data file, and the SDK's base URL property is set to it. Before every test,
 * reflection resets the SDK's static singletons, caches and load throttles along with the server's
 * recorded state, then a fresh Activity is built. Subclasses call init, drive ads through the
 * public classes, and check what the proxy listener wrote into events, what the server recorded
 * (count, measures) and which views appeared. waitFor pumps the main looper between checks,
 * because the SDK's callbacks land there.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
    /** What the app's listeners heard: method names, with the error code of a failure. */
    final List<String> events = new CopyOnWriteArrayList<>();
    /** The app's listener of each format, recording into events. */
    final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{InterstitialAdListener.class, RewardedAdListener.class, BannerAdListener.class,
                    NativeAdListener.class, PrerollAdListener.class},
            (proxy, method, args) -> {
                // Only the last argument is read. A failure whose last argument is the code 0
                // records "onRewardedVideoFailed 0", while a method whose last argument is not an
                // Integer records just its name.
                Object code = args[args.length - 1];
                events.add(method.getName() + (code instanceof Integer ? " " + code : ""));
                return null;
            });
    Activity activity;
    ViewGroup content;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AdServer(0, "src/test/resources/adserver.json");
        // Set before any test runs, so every SDK request in the class reads this server's URL.
        System.setProperty(HttpMessage.BASE_URL_PROPERTY, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared after the class, so the next class's startServer sets its own server's URL.
        System.clearProperty(HttpMessage.BASE_URL_PROPERTY);
    }

    @Before
    public void freshProcess() throws Exception {
        // Replaces the singleton with a new instance made through the private constructor, so no
        // init state carries over.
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
        // Country filter data is dropped, so each test's init fetches it again from the server.
        CountryFilter.partnerCountries = null;
        // each format's load throttle counts from the last load, and the clock starts over each test
        setStatic(InternalInterstitialAd.class, "lastRequestTime", 0L);
        setStatic(InternalRewardedAd.class, "lastLoadTime", 0L);
        setStatic(InternalPreRollVideoAd.class, "lastLoadTime", 0L);
        // no ad that an earlier test loaded (a prefetch finds one and asks for none), and no
        // partner's request still counted as running
        clearStatic(InternalInterstitialAd.class, "cache");
        clearStatic(InternalRewardedAd.class, "adCache");
        clearStatic(MediationStateManager.class, "requestsInProgress");
        ElviZaAds.clearAdCache();
        ElviZaAds.setAutomatedTestMode(null);
        // The server is reset as well: country US, tracker answers 200, and empty request and post
        // logs, so count and measures see only this test's traffic.
        server.data.put("countryCode", "US");
        server.trackerStatus = 200;
        server.requests.clear();
        server.trackerPosts.clear();
        // setup() takes the activity through create, start and resume, so ads can be shown from
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    /**
     * Inits the SDK with the key. Where the key's own prefetch (rewarded, then interstitial) fills,
     * waits for it to end: its auctions run the partners of the test's own loads; a partner that
     * takes one request of a type at a time rejects the later one, and one that keeps its loaded ad
     * by format or by its own placement (Nimbus, HyprMX) shows whichever answer came last.
     */
    void init(Context context, String apiKey, boolean prefetchFills) throws Exception {
        ElviZaAds.init(context, apiKey);
        // With prefetchFills, waits until an interstitial is cached with no placement; otherwise
        // waits only until the SDK reports itself initialized.
        waitFor(() -> prefetchFills ? InternalInterstitialAd.isCached(activity, null, false) : ElviZaAds.isInitialized());
    }

    /** Starts the ad screen that show() asked for, as the system does. */
    <T extends Activity> T startAdActivity(Class<T> screen) {
        // getNextStartedActivity takes the intent off Robolectric's queue. Building the screen
        // from that same intent gives it the extras that show() put there.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The first view of a type within a view, showing the text where one is given, or null. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        // The text is compared only after a cast to TextView, so a text may be given only when
        // type is a TextView class.
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        // Searches depth first in child order, so the first match in that order wins over any
        // deeper or later match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 20 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 rounds, each advancing the looper clock by 100 ms (40 s of scheduled time in all)
        // and sleeping 50 ms of real time (20 s in all).
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Checked only after idling, so even a condition that is already true costs one round.
            if (condition.call()) {
                return;
            }
            // The real sleep lets the SDK's background threads and the server make progress
            // between rounds.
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
            // Each app key is written into the running server's apps object; a key already present
            // is overwritten.
            server.data.getJSONObject("apps").put(key, apps.get(key));
        }
    }

    static long count(String requestPrefix) {
        // Counts recorded request lines by prefix, so "GET /adrerver/ssp/getinitconfig/" matches
        // every init-config request whatever follows.
        return server.requests.stream().filter(r -> r.startsWith(requestPrefix)).count();
    }

    /** The measures of the trackers posted to the SDK's tracker endpoints, of the given partners where any are given. */
    static List<String> measures(String... partnerIds) throws Exception {
        // Walks each post's auctions and their trackers in order. With no partner ids given, every
        // tracker's measure is kept, and duplicates stay in.
        List<String> measures = new ArrayList<>();
        for (JSONObject post : server.trackerPosts) {
            JSONArray auctions = post.getJSONArray("auctions");
            for (int i = 0; i < auctions.length(); i++) {
                JSONArray trackers = auctions.getJSONObject(i).getJSONArray("trackers");
                for (int j = 0; j < trackers.length(); j++) {
                    JSONObject tracker = trackers.getJSONObject(j);
                    if (partnerIds.length == 0 || Arrays.asList(partnerIds).contains(tracker.getString("partner_id"))) {
                        measures.add(tracker.getString("measure"));
                    }
                }
            }
        }
        return measures;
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

    /** An init callback that records onSuccess and onError into events. */
    final InitCallback initCallback = new InitCallback() {
        @Override
        public void onSuccess() {
            events.add("onSuccess");
        }

        @Override
        public void onError(String message) {
            // The message is dropped; only the fact of the failure is recorded.
            events.add("onError");
        }
    };
}
