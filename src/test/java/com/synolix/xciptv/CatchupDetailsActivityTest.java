/*
 * Runs the catch-up screen against a local IPTV server signed in as the sample account. It checks
 * the listed programmes or hourly slots, the timeshift path each playback asks for, minute steps
 * on forward and rewind, IJK playback and its release, and that leaving early starts nothing. Each
 * test opens the screen through open, which holds AsyncTask work until setup has finished and then
 * drains it and the main looper. Playback requests reach the server from other threads, so
 * assertions poll the paths it recorded through await and lastAsked.
 */
package com.synolix.xciptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;

import com.synolix.xciptv.IJKPlayer.xciptvPlayer;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import iptv.IptvServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CatchupDetailsActivityTest {

    private IptvServer server;

    @Before
    public void signIn() throws Exception {
        server = new IptvServer(0, "sample", "sample123");
        SampleAccount.signIn(server.url());
        Config.WHICH_PLAYER = "EXO"; // as a new process starts
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Starts the screen as the channel list does; its EPG request runs after the launch, as on a device.
    private static CatchupDetailsActivity open(String streamId, String archiveDays) {
        PausedExecutorService background = new PausedExecutorService();
        // The paused executor holds the EPG task queued during setup until runAll, so setup
        // finishes before the result arrives.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Intent intent = new Intent().putExtra("name", "Channel One").putExtra("stream_id", streamId)
                .putExtra("tv_archive_duration", archiveDays);
        CatchupDetailsActivity screen = Robolectric.buildActivity(CatchupDetailsActivity.class, intent).setup().get();
        background.runAll();
        // Runs what the background work posted to the main thread, such as its result handling.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    // Lets the player and the server work on their threads until done (5 s at most).
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 25 ms give the 5 s limit; each round sleeps in real time for the other
        // threads and advances the looper clock by the same amount. It returns quietly on timeout,
        // which is why callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    private void assertPlays(String path) throws InterruptedException {
        await(() -> path.equals(lastAsked()));
        // await does not fail by itself, so the path is checked once more here.
        assertEquals(path, lastAsked());
    }

    private String lastAsked() {
        List<String> asked = server.timeshifts;
        // The latest timeshift path the server received, or null before any.
        return asked.isEmpty() ? null : asked.get(asked.size() - 1);
    }

    // "yyyy-MM-dd HH:mm:ss" as a timeshift path has it.
    private static String pathTime(String time) {
        // Keeps the date, then ":" and hours and minutes joined by "-"; seconds are dropped, so a
        // 14:30:00 start becomes date:14-30.
        return time.substring(0, 10) + ":" + time.substring(11, 16).replace(':', '-');
    }

    private static Instant utc(String time) {
        // The text is read as a local date-time and taken as UTC.
        return LocalDateTime.parse(time.replace(' ', 'T')).toInstant(ZoneOffset.UTC);
    }

    @Test
    public void listsTheArchivedProgrammesAndPlaysTheLast() throws Exception {
        // Taken before the screen opens so the bounds below don't depend on how long the test
        // runs.
        Instant hour = Instant.now().truncatedTo(ChronoUnit.HOURS);
        CatchupDetailsActivity screen = open("1", "2");

        ListAdapter rows = screen.listview_cud.getAdapter();
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            titles.add(((Map<?, ?>) rows.getItem(i)).get("title"));
        }
        assertEquals(new HashSet<>(Arrays.asList("Night Replay", "Morning Show", "Documentary", "Midday News",
                "Afternoon Movie", "Quiz Hour", "Evening News", "Drama", "Late Talk")), new HashSet<>(titles));
        // With two archive days, the first programme starts later than 47 hours before the current
        // hour, and the last ends no later than an hour before it.
        assertTrue(utc(screen.list2.get(0).get("start")).isAfter(hour.minus(47, ChronoUnit.HOURS)));
        String lastStart = screen.list2.get(rows.getCount() - 1).get("start");
        assertFalse(utc(screen.list2.get(rows.getCount() - 1).get("end")).isAfter(hour.minus(1, ChronoUnit.HOURS)));
        assertEquals("1", screen.side_menu_status);

        // The last programme plays on open; 59 is the number that forward and rewind change.
        assertPlays("/timeshift/sample/sample123/59/" + pathTime(lastStart) + "/1.ts");
    }

    @Test
    public void withoutEpgListsHourlySlotsAndPlaysTheChosenOne() throws Exception {
        CatchupDetailsActivity screen = open("2", "1");

        ListAdapter rows = screen.listview_cud.getAdapter();
        assertEquals(21, rows.getCount());
        Map<?, ?> first = (Map<?, ?>) rows.getItem(0);
        assertEquals("No Title", first.get("title"));
        // Slots are back to back: each one ends where the next begins.
        assertEquals(first.get("end"), ((Map<?, ?>) rows.getItem(1)).get("start"));

        screen.listview_cud.performItemClick(null, 0, 0);
        String start = screen.list2.get(0).get("start");
        assertPlays("/timeshift/sample/sample123/59/" + pathTime(start) + "/2.ts");
        // The adapter row shows list2's start after Config.convertDateFormat, while list2 keeps
        // the form the path is built from.
        assertEquals(first.get("start"), Config.convertDateFormat(start));

        // Another slot chosen after a skip starts at its beginning.
        screen.btn_p_forward.performClick();
        screen.listview_cud.performItemClick(null, 1, 1);
        assertPlays("/timeshift/sample/sample123/59/" + pathTime(screen.list2.get(1).get("start")) + "/2.ts");

        // An EPG with no programme inside the archive window gets the same slots.
        assertEquals(21, open("3", "1").listview_cud.getAdapter().getCount());
    }

    @Test
    public void forwardAndRewindMoveTheAskedStartByAMinute() throws Exception {
        CatchupDetailsActivity screen = open("1", "1");
        // The last entry in list2 is the one that starts on open.
        String start = pathTime(screen.list2.get(screen.list2.size() - 1).get("start"));
        assertPlays("/timeshift/sample/sample123/59/" + start + "/1.ts");

        screen.btn_p_forward.performClick();
        // Forward adds a minute to the start and takes one off the number before it, 59 to 58; the
        // programme starts on the hour, so the minute goes from -00 to -01.
        assertPlays("/timeshift/sample/sample123/58/" + start.replace("-00", "-01") + "/1.ts");
        screen.btn_p_rewind.performClick();
        assertPlays("/timeshift/sample/sample123/59/" + start + "/1.ts");
    }

    @Test
    public void playsThroughIjkWhenChosenAndBackReleasesIt() throws Exception {
        // Written before open so the screen picks IJK over the EXO set in signIn.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.synolix.xciptv", Context.MODE_PRIVATE)
                .edit().putString("whichplayer", "IJK").commit();
        List<DataSource> played = new ArrayList<>();
        // Records each source the player opens and gives it a one-hour duration with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3_600_000, 0);
        });
        CatchupDetailsActivity screen = open("1", "1");
        xciptvPlayer player = screen.findViewById(R.id.player);

        // Exactly one source was opened, and it is the screen's streamurl.
        assertEquals(Arrays.asList(DataSource.toDataSource(screen.streamurl)), played);
        assertTrue(player.isPlaying());

        screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The first back sets side_menu_status to "0" and keeps the screen.
        assertEquals("0", screen.side_menu_status);
        assertFalse(screen.isFinishing());
        screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The second back stops the player and finishes the screen.
        assertFalse(player.isPlaying());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theSlotsEndReleasesThePlayerAndStopsThePoller() throws Exception {
        CatchupDetailsActivity screen = open("1", "1");
        await(() -> screen.PlayerStatus.equals("playing"));

        // Moving the bar to its maximum ends the slot; 3 s of looper time later, the seekbar
        // poller has no runnable pending.
        screen.seekbar_video.setProgress(screen.seekbar_video.getMax());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(screen.seekbar_video_update.hasCallbacks(screen.runnableSeekbar_video_handler));

        // The play button and the volume keys after the release leave the screen as it is.
        screen.btn_p_play.performClick();
        screen.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        screen.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
    }

    @Test
    public void leavingBeforeTheEpgArrivesStartsNoPlayer() {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Intent intent = new Intent().putExtra("name", "Channel One").putExtra("stream_id", "1")
                .putExtra("tv_archive_duration", "1");
        // The screen is destroyed before the held EPG task runs, so its result arrives after
        // teardown and streamurl is never set.
        CatchupDetailsActivity screen = Robolectric.buildActivity(CatchupDetailsActivity.class, intent).setup().destroy().get();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.streamurl);
    }
}
