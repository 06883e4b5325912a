/*
 * Plays one channel's archived (timeshift) programmes. On creation it works out an archive window
 * from the current hour and the archive length passed in the intent. A background task then
 * fetches the channel's EPG listings: entries inside the window become list rows, and if none
 * qualify the window is split into one-hour rows instead. Choosing a row, dragging the seek bar or
 * pressing forward or rewind rebuilds a timeshift URL from start_time plus the seek offset, and
 * hands it to whichever of the two players Config.WHICH_PLAYER selects. A one-second handler tick
 * moves the seek bar on, and delayed runnables hide the control panel and the volume slider.
 * releasePlayer tears down the player and cancels all three timers before each new stream.
 */
package com.synolix.xciptv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.synolix.xciptv.IJKPlayer.listener.IPlayerListener;
import com.synolix.xciptv.IJKPlayer.listener.OnNetListener;
import com.synolix.xciptv.IJKPlayer.xciptvPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The three interface callbacks near the end are empty. Playback is driven only by the button
 * listeners, key handling and gesture detector wired up in onCreate.
 */
public class CatchupDetailsActivity extends Activity implements View.OnClickListener, PlaybackPreparer, PlayerControlView.VisibilityListener {

    Context context = this;

    /**
     * Account record read from DatabaseHandler in onCreate. Its server, username and password
     * build both the EPG request in GetEpgList and every timeshift URL in prepareURL.
     */
    User getUser;
    SharedPreferences sf;
    /**
     * Used only to persist the EXO volume under last_volume as a whole-percent string, which
     * EXOPlayerPlayStream reads back.
     */
    SharedPreferences.Editor ed;
    DatabaseHandler db;
    public String name;
    public String stream_id;
    public String streamurl;
    public String dataUrl;
    /**
     * Holds the archive window start in yyyy-MM-dd HH:mm:ss text until a list is built. After that
     * it holds the selected programme's start as produced by Config.yyyyMMddHHmm, and prepareURL
     * reads that form.
     */
    public String start_time;
    /**
     * Archive window end, two hours before the current hour. Only the GetEpgList filter reads it.
     */
    public String end_time;
    /**
     * Minutes of programme still to play, as URL text. prepareURL recomputes it from the seek bar
     * before every stream.
     */
    public String duration = "60";
    /**
     * Set after the list is built: YES when the rows came from the server EPG, NO when they are
     * the generated hourly slots.
     */
    public String epg_exist = "NO";
    /**
     * 1 after the side list has slid in, 0 after it has slid out. Only showHideLeftList writes it;
     * the back key, the menu button and the hide timer read it.
     */
    public String side_menu_status = "0";
    JSONObject result;
    JSONArray epgList;
    public String[] epg_title;
    /**
     * Index of the selected row in list and list2. showHideLeftList scrolls the list view to it
     * before every slide.
     */
    int current_position = 0;
    /**
     * Rows bound to the list view, with start and end already passed through
     * Config.convertDateFormat for display.
     */
    ArrayList<HashMap<String, String>> list = new ArrayList<>();
    /**
     * Parallel to list, holding raw yyyy-MM-dd HH:mm:ss times (plus description for EPG rows). The
     * click handler reads both lists with the same position, so they must stay the same length and
     * order.
     */
    ArrayList<HashMap<String, String>> list2 = new ArrayList<>();
    /**
     * Shared formatter. getNextDateTime and addSeconds set its zone to the stored timezone, so
     * every later parse or format through it, including Config.MinDiff and Config.DateCompare
     * calls, uses that zone.
     */
    SimpleDateFormat sdf;
    /**
     * Archive length in days as integer text. getStarDateTime parses it with Integer.valueOf, so
     * it must be numeric.
     */
    public String tv_archive_duration;

    /**
     * Progress p maps to an offset of seekbar_min + seekbar_step * p seconds from start_time. With
     * min 1 and step 1, progress 0..3599 covers offsets 1..3600, so the last step makes
     * seekbar_value equal seekbar_max, which is the condition the tick uses to stop playback.
     */
    int seekbar_step = 1;
    int seekbar_max = 3600;
    int seekbar_min = 1;
    int seekbar_value = seekbar_min;

    //IJK player
    private xciptvPlayer IJKPlayer;
    /**
     * Player position seen on the previous tick. The tick advances the bar only when the current
     * position differs, so a stalled stream holds the bar still.
     */
    int player_position = 0;

    /**
     * EXO state as text: stopped, paused, playing or buffering. The EXO listener writes only
     * buffering or playing; the play button writes paused or playing.
     */
    public String PlayerStatus = "stopped";

    //EXO player
    private PlayerView EXOPlayerView;

    private DefaultTrackSelector trackSelector;
    private boolean shouldAutoPlay;
    /**
     * One meter shared by every instance of the activity, passed to the data source factories.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    private DataSource.Factory mediaDataSourceFactory;
    private SimpleExoPlayer EXOPlayer;
    private Timeline.Window window;
    private GestureDetector mDetector;

    /**
     * Built once in http_d_s_factory, which onCreate calls only in the EXO branch.
     * EXOPlayerPlayStream wraps it in a fresh DefaultDataSourceFactory for each stream.
     */
    DefaultHttpDataSourceFactory httpDataSourceFactory;
    ExoTrackSelection.Factory videoTrackSelectionFactory;
    DefaultRenderersFactory renderersFactory;
    /**
     * Kept in a field so the error listener can re-prepare the same source after a failure.
     */
    LoopingMediaSource loopingSource;

    FrameLayout layout_list_cud;
    ListView listview_cud;
    private SimpleAdapter sa;

    ImageButton btn_p_play;
    ImageButton btn_p_forward;
    ImageButton btn_p_rewind;
    ImageButton btn_p_menu;
    TextView txt_start_time;
    TextView txt_end_time;
    TextView txt_desc_title;
    ProgressBar progressBar_cud;
    SeekBar seekbar_video;
    FrameLayout layout_seekbar_holder;
    FrameLayout layout_media_control;
    SeekBar seekbar_audio;
    /**
     * Each Handler/Runnable pair holds at most one pending job. A runnable field is set only in
     * the method that creates its Handler, so a non-null runnable means the matching Handler
     * exists and can cancel it.
     */
    Handler HideSeekbarHandler;
    Runnable runnableSeekbarHandler;
    Handler HideMediaContolHandler;
    Runnable runnableMediaContolHandler;
    Handler seekbar_video_update;
    Runnable runnableSeekbar_video_handler;
    /**
     * Kept so onDestroy can cancel the EPG request if the activity closes first.
     */
    AsyncTask<Void, Void, Void> getEpgList;
    FrameLayout layout_player_top_layer;

    AudioManager aud;
    /**
     * EXO volume on a 0..1 scale, last read from or written to the player by the left and right
     * keys.
     */
    float currentvolume;

    public float density;
    DisplayMetrics metrics;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_catchup_details);

        // The text pattern used by list2, the archive window and every Calendar-based step below.
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf = context.getSharedPreferences("com.synolix.xciptv", Context.MODE_PRIVATE);
        db = new DatabaseHandler(this);
        getUser = db.GetUser();
        ed = sf.edit();

        mDetector = new GestureDetector(this, new MyGestureListener());

        // start_time and end_time depend on tv_archive_duration and the stored timezone, so they
        // are computed only after the extras are read and sf is open.
        Bundle b = getIntent().getExtras();
        name = b.getString("name");
        stream_id = b.getString("stream_id");
        tv_archive_duration = b.getString("tv_archive_duration");
        start_time = getStarDateTime();
        end_time = getEndDateTime();

        progressBar_cud = (ProgressBar) findViewById(R.id.progressBar_cud);
        progressBar_cud.setVisibility(View.INVISIBLE);

        listview_cud = (ListView) findViewById(R.id.listview_cud);
        layout_list_cud = (FrameLayout) findViewById(R.id.layout_list_cud);

        layout_seekbar_holder = (FrameLayout) findViewById(R.id.layout_seekbar_holder);
        layout_seekbar_holder.setVisibility(View.GONE);

        layout_media_control = (FrameLayout) findViewById(R.id.layout_media_control);
        layout_media_control.setVisibility(View.GONE);

        layout_player_top_layer = (FrameLayout) findViewById(R.id.layout_player_top_layer);
        layout_player_top_layer.setOnTouchListener(touchListener);
        layout_player_top_layer.setFocusable(true);

        txt_desc_title = (TextView) findViewById(R.id.txt_desc_title);
        txt_start_time = (TextView) findViewById(R.id.txt_start_time);
        txt_end_time = (TextView) findViewById(R.id.txt_end_time);
        btn_p_play = (ImageButton) findViewById(R.id.btn_p_play);
        btn_p_forward = (ImageButton) findViewById(R.id.btn_p_forward);
        btn_p_rewind = (ImageButton) findViewById(R.id.btn_p_rewind);
        btn_p_menu = (ImageButton) findViewById(R.id.btn_p_menu);
        seekbar_audio = (SeekBar) findViewById(R.id.seekbar_audio);
        seekbar_audio.setMax(100);
        seekbar_video = (SeekBar) findViewById(R.id.seekbar_video);
        // (3600 - 1) / 1 = 3599 steps until EPGSetupListview sets the real programme length.
        seekbar_video.setMax((seekbar_max - seekbar_min) / seekbar_step);
        // Keeping the bar unfocusable leaves D-pad focus on the buttons; left and right arrows are
        // handled in onKeyUp instead.
        seekbar_video.setFocusable(false);

        aud = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // When whichplayer is stored, IJK selects IJK and any other value selects EXO. When it is
        // absent, Config.WHICH_PLAYER keeps whatever value it already has.
        if (sf.contains("whichplayer")) {
            if (sf.getString("whichplayer", null).equals("IJK")) {
                Config.WHICH_PLAYER = "IJK";
            } else {
                Config.WHICH_PLAYER = "EXO";
            }
        }

        EXOPlayerView = (PlayerView) findViewById(R.id.player_view);
        IJKPlayer = (xciptvPlayer) findViewById(R.id.player);

        // Only one of the two player views stays visible. Every later IJK/EXO branch in this
        // activity tests the same static, so it must not change while the activity runs.
        if (Config.WHICH_PLAYER.equals("IJK")) {
            EXOPlayerView.setVisibility(View.GONE);
            IJKPlayer.getControl().setIMediaPlayerControl(null);
            IJKPlayer.setScaleType(3);
            IJKPlayerInit();

        } else {
            IJKPlayer.setVisibility(View.GONE);
            EXOPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            // The HTTP factory has to exist before the first EXOPlayerPlayStream, which runs only
            // once the EPG task has finished.
            http_d_s_factory();
            EXOPlayerView.setUseController(false);
        }

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Used to turn the side list's slide distance from dp into pixels.
        density = this.getResources().getDisplayMetrics().density;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        float widthDpi = dm.xdpi;
        float heightDpi = dm.ydpi;

        // The side list takes a third of the screen width; the margins are raw pixels, not dp.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) listview_cud.getLayoutParams();
        lp.width = width / 3;
        lp.setMargins(20, 30, 0, 0);
        listview_cud.setLayoutParams(lp);

        btn_p_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Config.WHICH_PLAYER.equals("IJK")) {
                    // For IJK, pausing keeps the controls up by cancelling the hide timer, and
                    // resuming restarts the six-second timer.
                    if (IJKPlayer.isPlaying()) {
                        IJKPlayer.pause();
                        btn_p_play.setBackgroundResource(R.drawable.btn_player_play);
                        if (runnableMediaContolHandler != null) {
                            HideMediaContolHandler.removeCallbacks(runnableMediaContolHandler);
                        }

                        DisableHideMediaControlHandler();
                    } else {
                        IJKPlayer.start();
                        btn_p_play.setBackgroundResource(R.drawable.btn_player_pause);

                        //start timer
                        HideMediaControlView();
                    }
                } else if (EXOPlayer != null) {

                    // Any status other than paused (playing, buffering or stopped) counts as
                    // playing, so a press in those states pauses.
                    if (PlayerStatus.equals("paused")) {
                        startEXOPlayer();
                        PlayerStatus = "playing";
                        btn_p_play.setBackgroundResource(R.drawable.btn_player_pause);

                        DisableHideMediaControlHandler();
                    } else {
                        pauseEXOPlayer();
                        PlayerStatus = "paused";
                        btn_p_play.setBackgroundResource(R.drawable.btn_player_play);

                        HideMediaControlView();
                    }
                }
            }
        });

        btn_p_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener recomputes seekbar_value as 1 + progress. So from an offset of 1, a
                // press sets progress 61 and the offset ends at 62; near the end, progress is
                // clamped at the bar's maximum.
                seekbar_value = seekbar_value + 60;
                seekbar_video.setProgress(seekbar_value);
                // Passing 0 as position leaves current_position on the selected row while the same
                // programme restarts at the new offset.
                prepareURL(start_time, 0);

                HideMediaControlView();
            }
        });

        btn_p_rewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going below zero is clamped by the bar, and the listener then pushes progress
                // back up to seekbar_min.
                seekbar_value = seekbar_value - 60;
                seekbar_video.setProgress(seekbar_value);
                prepareURL(start_time, 0);

                HideMediaControlView();
            }
        });

        btn_p_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the list re-arms the hide timer. Opening it cancels the timer so the
                // controls stay up while the list is browsed.
                if (side_menu_status.equals("1")) {
                    showHideLeftList();
                    HideMediaControlView();
                } else {
                    DisableHideMediaControlHandler();
                    showHideLeftList();
                }
            }
        });

        seekbar_video.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Every progress change, from the user, a button or the playback tick, updates the
                // offset and the elapsed-time label. This is what keeps seekbar_value in step with
                // the bar.
                seekbar_value = seekbar_min + seekbar_step * progress;
                txt_start_time.setText(Config.ConvertSecondsToHourMinSeconc(seekbar_value));
                // Progress 0 is pushed back to seekbar_min, which calls this listener again with
                // progress 1.
                if (progress < seekbar_min) {
                    seekBar.setProgress(seekbar_min);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The stream is rebuilt only once the drag ends, not on every intermediate step.
                prepareURL(start_time, 0);

            }
        });

        seekbar_audio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch-onProgressChanged");
                // Any change, including setProgress calls from the arrow keys, cancels the pending
                // hide and starts a fresh three-second one.
                if (runnableSeekbarHandler != null) {
                    HideSeekbarHandler.removeCallbacks(runnableSeekbarHandler);
                }
                HideVoluemSeekbar();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch");
                // Releasing the slider hides it at once rather than waiting for the timer.
                layout_seekbar_holder.setVisibility(View.GONE);
            }
        });

        // The returned task is kept so onDestroy can cancel it.
        getEpgList = new GetEpgList().execute();
    }

    /**
     * Marks the IJK view as live and forwards loading, error, completion and prepared events to
     * its control overlay as state codes. Size, info and mobile-network callbacks do nothing.
     */
    private void IJKPlayerInit() {
        IJKPlayer.setLive(true);
        IJKPlayer.setOnNetListener(new OnNetListener() {
            @Override
            public void onIgnoreMobileNet() {

            }
        }).setOnPlayerListener(new IPlayerListener() {
            @Override
            public void onLoading() {
                IJKPlayer.getControl().setState(0);
            }

            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {

            }

            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                IJKPlayer.getControl().setState(4);
                return false;
            }

            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                IJKPlayer.getControl().setState(3);
            }

            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                return false;
            }

            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                IJKPlayer.getControl().setState(1);
            }
        });
    }

    public void IJKPlayerPlayStream(String streamurl) {
        // the stream URL carries the account password, so it is not logged
        Log.d("XCIPTV_TAG", "IJKPlayerPlayStream");
        // Releasing first cancels the previous tick, so the SeekBarVideoUpdate call below leaves
        // exactly one tick running.
        releasePlayer();

        // setting total time
        txt_end_time.setText(Config.ConvertSecondsToHourMinSeconc(seekbar_max));
        IJKPlayer.play(streamurl);
        // A zero or negative length starts no tick, so the bar would not advance.
        if (seekbar_max > 0) {
            SeekBarVideoUpdate();
        }
    }

    /**
     * Builds server/timeshift/user/pass/duration/time/stream_id.ts from the shared seek state and
     * starts it on the selected player. The time segment is the playback start, not the programme
     * end.
     */
    public void prepareURL(String starttime, int position) {
        // The start is expanded to full seconds, moved forward by the offset and reformatted. For
        // example, a 10:00 start with an offset of 601 seconds gives 10:10:01 before
        // Config.yyyyMMddHHmm formats it.
        String endtime = Config.yyyyMMddHHmm(addSeconds(Config.yyyyMMddHHmmss(starttime), seekbar_value));
        // Whole minutes left, by integer division. With seekbar_max 3600 and offset 601, (3600 -
        // 601) / 60 = 49.
        duration = String.valueOf((seekbar_max - seekbar_value) / 60);

        streamurl = getUser.getServer()
                + "/timeshift/"
                + getUser.getUsername()
                + "/"
                + getUser.getPassword()
                + "/"
                + duration + "/"
                + endtime
                + "/"
                + stream_id
                + ".ts";

        // Position 0 leaves current_position unchanged. Forward, rewind and the seek bar pass 0;
        // list clicks pass the row.
        if (position != 0) {
            current_position = position;
        }

        if (Config.WHICH_PLAYER.equals("IJK")) {
            IJKPlayerPlayStream(streamurl);
        } else {
            EXOPlayerPlayStream(streamurl);
        }
    }

    /**
     * Each call replaces the Handler and runnable, so only the latest pending hide can be
     * cancelled. Callers remove the previous one first, as the volume slider listener does.
     */
    private void HideVoluemSeekbar() {

        HideSeekbarHandler = new Handler();
        runnableSeekbarHandler = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Disapear Volume Seekbar.....");
                layout_seekbar_holder.setVisibility(View.GONE);
            }
        };
        HideSeekbarHandler.postDelayed(runnableSeekbarHandler, 3000);
    }

    /**
     * Cancels any pending hide before scheduling a new one, so repeated calls restart the
     * six-second countdown instead of stacking several.
     */
    private void HideMediaControlView() {
        DisableHideMediaControlHandler();

        HideMediaContolHandler = new Handler();
        runnableMediaContolHandler = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Disapear Media Conrol view.....");
                layout_media_control.setVisibility(View.GONE);

                // Hiding the controls also slides the side list out if it is open, keeping
                // side_menu_status in step.
                if (side_menu_status.equals("1")) {
                    showHideLeftList();
                }
                // Focus moves back to the touch layer so it does not stay on hidden buttons.
                layout_player_top_layer.requestFocus();
            }
        };
        HideMediaContolHandler.postDelayed(runnableMediaContolHandler, 6000);
    }

    private void DisableHideMediaControlHandler() {
        if (runnableMediaContolHandler != null) {
            HideMediaContolHandler.removeCallbacks(runnableMediaContolHandler);
        }
    }

    /**
     * isShown is also false when an ancestor is hidden, so in that case this makes the panel
     * visible.
     */
    private void showHideMediaControls() {
        if (layout_media_control.isShown()) {
            layout_media_control.setVisibility(View.GONE);
        } else {
            layout_media_control.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Decides the slide direction from the list's current on-screen position rather than from
     * side_menu_status, and then records the new state.
     */
    private void showHideLeftList() {
        listview_cud.setSelection(current_position);
        Rect visibleRect = new Rect();
        layout_list_cud.getLocalVisibleRect(visibleRect);
        Log.d("XCIPTV_TAG", String.valueOf(visibleRect.left));

        // A left edge of 0 means the list is not clipped on the left, so it counts as shown and is
        // slid out by 450 dp. Any clipped offset slides it back to 0.
        if (visibleRect.left == 0) {
            side_menu_status = "0";
            layout_list_cud.animate().translationX(-450f * density).alpha(1f).setDuration(600).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
        } else {
            side_menu_status = "1";
            layout_list_cud.animate().translationX(0).alpha(1f).setDuration(600).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
        }
    }

    /**
     * Fed by touchListener on the top layer. Each gesture is consumed; only a confirmed single tap
     * changes anything.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("XCIPTV_TAG", "onScroll: ");
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d("XCIPTV_TAG", "onFling: ");
            return true;
        }

        /**
         * Returning true here makes the top layer's onTouch return true for the down event, so the
         * rest of the gesture reaches the detector.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("XCIPTV_TAG", "onDown: ");
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onDoubleTap: ");
            return true;
        }

        /**
         * Called only after the double-tap timeout passes without a second tap. Taps while the
         * controls are visible do nothing.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onSingleTapConfirmed: ");
            if (!layout_media_control.isShown()) {
                showHideMediaControls();
                btn_p_play.requestFocus();
                HideMediaControlView();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onLongPress-----: ");

        }
    }

    /**
     * Handles keys on release. Back, the four arrows and centre are always consumed; other keys go
     * to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i("XCIPTV_TAG", "Keycode: " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log.d("XCIPTV_TAG", "BACK button pressed");
                // Back closes the side list first, then the control panel, and only when neither
                // is open releases the player and finishes.
                if (side_menu_status.equals("1")) {
                    showHideLeftList();
                } else if (layout_media_control.isShown()) {
                    layout_media_control.setVisibility(View.GONE);
                    layout_player_top_layer.requestFocus();
                } else {
                    releasePlayer();
                    finish();
                }

                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                Log.d("XCIPTV_TAG", "UP button pressed");
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                Log.d("XCIPTV_TAG", "DOWN button pressed");
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                Log.d("XCIPTV_TAG", "RIGHT button pressed");

                if (Config.WHICH_PLAYER.equals("IJK")) {
                    // IJK changes the system music-stream volume with no flags, so no system
                    // volume panel is requested.
                    aud.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE,
                            0
                    );
                } else {

                    // EXO volume changes only while the control panel is hidden, and are applied
                    // to the player rather than the system stream.
                    if (EXOPlayer != null && !layout_media_control.isShown()) {
                        //To show seekbar
                        currentvolume = EXOPlayer.getVolume();
                        // This setProgress fires seekbar_audio's listener, which starts the
                        // three-second timer that hides the slider again.
                        seekbar_audio.setProgress((int) (currentvolume * 100));
                        layout_seekbar_holder.setVisibility(View.VISIBLE);

                        // Steps of 0.1 from the current level. For example, 0.5 becomes 0.6, the
                        // slider shows 60 and last_volume is saved as "60".
                        if (currentvolume < 1) {
                            currentvolume = currentvolume + 0.1f;
                            EXOPlayer.setVolume(currentvolume);
                            seekbar_audio.setProgress((int) (currentvolume * 100));
                            ed.putString("last_volume", String.valueOf((int) (currentvolume * 100)));
                            ed.commit();
                        }
                    }


                    Log.d("XCIPTV_TAG", String.valueOf(currentvolume));
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                Log.d("XCIPTV_TAG", "LEFT button pressed");

                if (Config.WHICH_PLAYER.equals("IJK")) {
                    aud.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER,
                            0
                    );
                } else {

                    if (EXOPlayer != null && !layout_media_control.isShown()) {
                        //To show seekbar
                        currentvolume = EXOPlayer.getVolume();
                        seekbar_audio.setProgress((int) (currentvolume * 100));
                        layout_seekbar_holder.setVisibility(View.VISIBLE);

                        if (currentvolume > 0) {
                            currentvolume = currentvolume - 0.1f;
                            EXOPlayer.setVolume(currentvolume);
                            seekbar_audio.setProgress((int) (currentvolume * 100));
                            ed.putString("last_volume", String.valueOf((int) (currentvolume * 100)));
                            ed.commit();
                        }
                    }
                    Log.d("XCIPTV_TAG", String.valueOf(currentvolume));
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                Log.i("XCIPTV_TAG", "KEYCODE_DPAD_CENTER Pressed ---  ");

                // The centre key works like a single tap: it shows the controls only when hidden,
                // focuses play and starts the hide countdown.
                if (!layout_media_control.isShown()) {
                    showHideMediaControls();
                    btn_p_play.requestFocus();

                    HideMediaControlView();
                }

                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Runs a self-reposting one-second tick on a new Handler. releasePlayer must remove any
     * earlier tick first, or two would advance the bar.
     */
    private void SeekBarVideoUpdate() {
        seekbar_video_update = new Handler();
        runnableSeekbar_video_handler = new Runnable() {
            int suiCount = 0;

            @Override
            public void run() {
                // Reposting first keeps the tick alive whatever the branches below do, until
                // releasePlayer removes it.
                seekbar_video_update.postDelayed(runnableSeekbar_video_handler, 1000);

                if (Config.WHICH_PLAYER.equals("IJK")) {
                    int position = IJKPlayer.getCurrentPosition();
                    if (position != player_position) {

                        // setProgress(seekbar_value) sets progress to the current offset, and the
                        // listener then makes the offset 1 + progress. So each tick where playback
                        // moved adds one second: offset 2 becomes progress 2 and offset 3.
                        seekbar_video.setProgress(seekbar_value);

                        txt_start_time.setText(Config.ConvertSecondsToHourMinSeconc(seekbar_value));
                        player_position = position;

                    }

                    if (IJKPlayer.isPlaying()) {
                        // At the bar's maximum progress 3599 the offset is 3600. setProgress then
                        // changes nothing, the offset stays equal to seekbar_max, and playback is
                        // released, which also stops this tick.
                        if (seekbar_value == seekbar_max) {
                            releasePlayer();
                        }
                    }
                } else {

                    // EXOPlayer is non-null here because releasePlayer clears it and removes this
                    // runnable in the same main-thread call.
                    int posEXOPlayer = (int) EXOPlayer.getCurrentPosition();

                    if (posEXOPlayer != player_position) {

                        seekbar_video.setProgress(seekbar_value);
                        txt_start_time.setText(Config.ConvertSecondsToHourMinSeconc(seekbar_value));
                        player_position = posEXOPlayer;

                    }

                    if (PlayerStatus.equals("playing")) {
                        if (seekbar_value == seekbar_max) {
                            releasePlayer();
                        }
                    }
                }
            }
        };
        seekbar_video_update.postDelayed(runnableSeekbar_video_handler, 0);

    }

    /**
     * Pausing only clears play-when-ready; the prepared source and position stay, so
     * startEXOPlayer resumes from the same point.
     */
    private void pauseEXOPlayer() {
        EXOPlayer.setPlayWhenReady(false);
        int playbackState = EXOPlayer.getPlaybackState();
    }

    private void startEXOPlayer() {
        EXOPlayer.setPlayWhenReady(true);
        int playbackState = EXOPlayer.getPlaybackState();
    }

    /**
     * Fallback when no EPG entry falls in the window: the window is cut into one-hour rows titled
     * No Title. For example, a one-day archive at 14:37 runs from 15:00 the previous day to 12:00
     * today, giving 21 rows.
     */
    private void SetupListview() {
        String temp = "0";
        start_time = getStarDateTime();
        end_time = getEndDateTime();
        int numhours = 0;
        try {
            // The Config.MinDiff result is treated as minutes and divided into whole hours. A
            // parse failure leaves 0 and builds no rows.
            numhours = Config.MinDiff(sdf.parse(start_time), sdf.parse(end_time), sdf);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        numhours = numhours / 60;

        Log.d("XCIPTV_TAG", "Number of hours----- " + String.valueOf(numhours));

        // Each pass appends one one-hour slot to both lists, so row i spans start + i to start + i
        // + 1 hours. temp carries the slot end into the next pass.
        for (int i = 0; i < numhours; i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("title", "No Title");

            if (temp.equals("0")) {
                map.put("start", Config.convertDateFormat(start_time));
                temp = start_time;
                start_time = getNextDateTime(start_time);

            } else {

                map.put("start", Config.convertDateFormat(temp));
                start_time = getNextDateTime(temp);
            }
            map.put("end", Config.convertDateFormat(start_time));
            list.add(map);

            HashMap<String, String> map2 = new HashMap<String, String>();
            map2.put("title", "No Title");

            if (temp.equals("0")) {
                map2.put("start", start_time);
                start_time = getNextDateTime(start_time);

            } else {
                map2.put("start", temp);
                start_time = getNextDateTime(temp);
            }

            map2.put("end", start_time);
            temp = start_time;
            list2.add(map2);
        }

        // The generated rows go through the same adapter, click handling and autoplay as server
        // EPG rows.
        EPGSetupListview();
    }

    /**
     * Binds list to the row layout, wires row clicks to playback, then starts the last row and
     * slides the list. It reads list2's last element, so list2 must not be empty.
     */
    private void EPGSetupListview() {
        sa = new SimpleAdapter(this, list,
                R.layout.activity_catchup_details_item,
                new String[]{"title", "start", "end"}, new int[]{
                R.id.txt_title_cud, R.id.txt_time_start, R.id.txt_time_stop});

        listview_cud.setAdapter(sa);

        // Now add click listener to each listview item
        listview_cud
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                        try {
                            duration = String.valueOf(Config.MinDiff(sdf.parse(list2.get(pos).get("start")), sdf.parse(list2.get(pos).get("end")), sdf));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // The header shows the row title with its start and end passed through
                        // Config.convertDateFormat.
                        txt_desc_title.setText(list.get(pos).get("title") + " (" + Config.convertDateFormat(list2.get(pos).get("start")) + " - " + Config.convertDateFormat(list2.get(pos).get("end")) + ")");

                        if (epg_exist.equals("YES")) {

                        }

                        // Each click restarts from the row's own start. Progress goes back to
                        // seekbar_min, so the offset returns to about one second.
                        start_time = Config.yyyyMMddHHmm(list2.get(pos).get("start"));
                        seekbar_video.setProgress(seekbar_min);
                        prepareURL(start_time, pos);

                        HideMediaControlView();
                    }
                });

        //To play last video in the list
        start_time = Config.yyyyMMddHHmm(list2.get(list2.size() - 1).get("start"));
        current_position = list2.size() - 1;
        String starttime = Config.yyyyMMddHHmmss(start_time);
        String endtime = getNextDateTime(Config.yyyyMMddHHmmss(start_time));

        try {
            // The bar length is one hour from the row start, not the row's own end. 60 minutes
            // times 60 gives 3600 seconds, and the bar max becomes 3599.
            seekbar_max = Config.MinDiff(sdf.parse(starttime), sdf.parse(endtime), sdf) * 60;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        seekbar_video.setMax((seekbar_max - seekbar_min) / seekbar_step);
        seekbar_video.setProgress(seekbar_min);
        prepareURL(start_time, current_position);

        //Show Left Panel
        showHideLeftList();
    }

    /**
     * Returns the yyyy-MM-dd HH:mm:ss text one hour later, for example 10:00:00 to 11:00:00.
     * Calendar carries the date over midnight.
     */
    private String getNextDateTime(String currentdate) {
        // Sets the shared formatter's zone; parsing and formatting then share that zone, so the
        // wall-clock text only moves by the hour.
        sdf.setTimeZone(TimeZone.getTimeZone(sf.getString("timezone", null)));
        Date date = null;
        try {
            date = sdf.parse(currentdate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.HOUR, 1);
        return sdf.format(c.getTime());
    }

    /**
     * Same as getNextDateTime with a seconds step, for example 10:00:00 plus 90 gives 10:01:30. It
     * also sets the stored zone on the shared formatter.
     */
    private String addSeconds(String currentdate, int seconds) {
        sdf.setTimeZone(TimeZone.getTimeZone(sf.getString("timezone", null)));
        Date date = null;
        try {
            date = sdf.parse(currentdate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.SECOND, seconds);
        return sdf.format(c.getTime());
    }

    /**
     * Truncates the current time to the hour in the stored timezone, then goes back days * 24 - 1
     * hours. For example, a three-day archive at 14:37 moves back 71 hours from 14:00, giving
     * 15:00 three days earlier.
     */
    private String getStarDateTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH");
        formatter.setTimeZone(TimeZone.getTimeZone(sf.getString("timezone", null)));
        String dateString = formatter.format(calendar.getTime()) + ":00:00";
        Date date = null;
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar caltime = Calendar.getInstance();
        caltime.setTime(date);
        caltime.add(Calendar.HOUR, -((Integer.valueOf(tv_archive_duration) * 24) - 1));
        Log.d("XCIPTV_TAG", "--------Start Time for Archive-------------" + sdf.format(caltime.getTime()));
        return sdf.format(caltime.getTime());
    }

    /**
     * Truncates the current time to the hour in the stored timezone and goes back two hours, so
     * 14:37 gives 12:00.
     */
    private String getEndDateTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH");
        formatter.setTimeZone(TimeZone.getTimeZone(sf.getString("timezone", null)));
        // A local formatter parses and formats here. The text keeps the stored zone's wall-clock
        // hour, and the shared formatter is untouched.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(calendar.getTime()) + ":00:00";

        Date date = null;
        try {
            date = sdf2.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar caltime = Calendar.getInstance();
        caltime.setTime(date);
        caltime.add(Calendar.HOUR, -2);
        Log.d("XCIPTV_TAG", "--------End Time for Archive-------------" + sdf2.format(caltime.getTime()));
        return sdf2.format(caltime.getTime());
    }

    /**
     * Builds a fresh player for each URL: it releases the old one, builds the track selector,
     * renderers and listener, prepares a looping source, then restores the saved volume and starts
     * the tick.
     */
    public void EXOPlayerPlayStream(String url) {
        // the stream URL carries the account password, so it is not logged
        Log.d("XCIPTV_TAG", "PlayTVChannelsEXOPlayer");
        btn_p_play.setBackgroundResource(R.drawable.btn_player_pause);

        // setting total time
        Log.d("XCIPTV_TAG", "Total Time------------------" + Config.ConvertSecondsToHourMinSeconc(seekbar_max));
        txt_end_time.setText(Config.ConvertSecondsToHourMinSeconc(seekbar_max));

        releasePlayer();
        shouldAutoPlay = true;
        // Needs httpDataSourceFactory from http_d_s_factory, which must run first.
        mediaDataSourceFactory = new DefaultDataSourceFactory(this, BANDWIDTH_METER, httpDataSourceFactory);
        window = new Timeline.Window();
        videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // EXTENSION_RENDERER_MODE_PREFER puts extension renderers ahead of the built-in ones when
        // both can play a format.
        renderersFactory = new DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        EXOPlayer = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector).build();

        EXOPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.v("XCIPTV_TAG", "Listener-onTracksChanged...");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.v("XCIPTV_TAG", "Listener-onLoadingChanged...isLoading:" + isLoading);
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Log.v("XCIPTV_TAG", "Listener-onRepeatModeChanged...");
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                // Only buffering shows the spinner. Every other state, including idle and ended,
                // is recorded as playing.
                if (playbackState == Player.STATE_BUFFERING) {
                    progressBar_cud.setVisibility(View.VISIBLE);
                    PlayerStatus = "buffering";
                } else {
                    progressBar_cud.setVisibility(View.INVISIBLE);
                    PlayerStatus = "playing";
                }

                Log.v("XCIPTV_TAG", "Listener-onPlayerStateChanged..." + playbackState);

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

                Log.v("XCIPTV_TAG", "Listener-onPlayerError...");
                // Retries by stopping and preparing the same looping source again, then resuming
                // playback.
                EXOPlayer.stop();
                EXOPlayer.prepare(loopingSource);
                EXOPlayer.setPlayWhenReady(true);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.v("XCIPTV_TAG", "Listener-onPlaybackParametersChanged...");
            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                Log.v("XCIPTV_TAG", "Listener-onTimelineChanged...");
            }
        });

        EXOPlayerView.setPlayer(EXOPlayer);

        MediaSource mediaSource = buildMediaSource(Uri.parse(url));
        // The looping wrapper restarts the source from its beginning each time it ends.
        loopingSource = new LoopingMediaSource(mediaSource);

        EXOPlayer.prepare(loopingSource);
        float volume;
        int vol;

        // With no saved value the volume starts at 50 percent. Otherwise last_volume is read as a
        // whole percent, for example "60" becomes 0.6.
        if (sf.getString("last_volume", null) == null) {
            volume = 0.5f;
            vol = 50;
        } else {

            vol = Integer.parseInt(sf.getString("last_volume", null));
            volume = (float) vol / 100f;
        }

        EXOPlayer.setVolume(volume);
        seekbar_audio.setProgress(vol);
        EXOPlayer.setPlayWhenReady(shouldAutoPlay);

        if (seekbar_max > 0) {
            SeekBarVideoUpdate();
        }
    }

    /**
     * Shared teardown before every new stream, on back and in onDestroy. It stops the active
     * player and cancels the three timers, so no stale runnable touches a released player.
     */
    private void releasePlayer() {

        if (Config.WHICH_PLAYER.equals("IJK")) {
            if (IJKPlayer != null) {
                IJKPlayer.onDestroy();
            }
        } else {
            if (EXOPlayer != null) {
                Log.d("XCIPTV_TAG", "Release Player");
                // The play-when-ready flag is copied into shouldAutoPlay before the player is
                // released and the EXO objects are dropped.
                shouldAutoPlay = EXOPlayer.getPlayWhenReady();
                EXOPlayer.release();
                EXOPlayer = null;
                trackSelector = null;
                mediaDataSourceFactory = null;
                videoTrackSelectionFactory = null;
                window = null;
                renderersFactory = null;
            }
        }

        if (runnableSeekbarHandler != null) {
            HideSeekbarHandler.removeCallbacks(runnableSeekbarHandler);
        }

        if (runnableMediaContolHandler != null) {
            HideMediaContolHandler.removeCallbacks(runnableMediaContolHandler);
        }

        if (runnableSeekbar_video_handler != null) {
            seekbar_video_update.removeCallbacks(runnableSeekbar_video_handler);
        }
    }

    private MediaSource buildMediaSource(Uri uri) {
        // The content type is inferred from the last path segment only. The timeshift URLs end in
        // ".ts", which gives C.TYPE_OTHER and so a ProgressiveMediaSource. The default branch is
        // reached only if inferContentType returns something outside the four handled types, and
        // it throws.
        int type = Util.inferContentType(uri.getLastPathSegment());
        switch (type) {
            case C.TYPE_DASH:
                Log.d("XCIPTV_TAG", "------------------------TYPE_DASH");
                // DASH and SmoothStreaming load manifests through buildDataSourceFactory(false),
                // without the bandwidth meter, while segments use mediaDataSourceFactory.
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(uri);
            case C.TYPE_SS:
                Log.d("XCIPTV_TAG", "------------------------TYPE_SS");
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(uri);
            case C.TYPE_HLS:
                Log.d("XCIPTV_TAG", "------------------------TYPE_HLS");
                return new HlsMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(uri);
            case C.TYPE_OTHER:
                Log.d("XCIPTV_TAG", "------------------------TYPE_OTHER");
                return new ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // true attaches the shared meter; false passes null, so no bandwidth is measured.
        return buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(context, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // The user agent is built by Util.getUserAgent from the application context and the given
        // name.
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "XCIPTV-v1.3.4"),
                bandwidthMeter);
    }

    public void http_d_s_factory() {
        httpDataSourceFactory = null;
        // Default connect and read timeouts, no transfer listener, and the final true allows
        // redirects between http and https.
        httpDataSourceFactory = new DefaultHttpDataSourceFactory("XCIPTV-v1.3.4", null,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
    }

    /**
     * Empty callbacks required by the implemented interfaces; the built-in controller is turned
     * off in onCreate.
     */
    @Override
    public void onVisibilityChange(int visibility) {

    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void preparePlayback() {

    }

    /**
     * Initialised before onCreate, but it reads mDetector only when a touch arrives, after
     * onCreate has assigned it.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent me) {
            return mDetector.onTouchEvent(me);
        }
    };

    /**
     * Only the play icon changes when the activity stops; the player itself is not touched here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.v("XCIPTV_TAG", "onStop()...");
        btn_p_play.setBackgroundResource(R.drawable.btn_player_play);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("XCIPTV_TAG", "onStart()...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("XCIPTV_TAG", "onResume()...");
        btn_p_play.setBackgroundResource(R.drawable.btn_player_pause);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.v("XCIPTV_TAG", "onPause()...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("XCIPTV_TAG", "onDestroy()...");
        // cancel(true) asks for the EPG task to be interrupted, and releasePlayer then stops
        // playback and all timers.
        getEpgList.cancel(true);
        releasePlayer();
    }

    /**
     * Loads the channel's EPG on a worker thread and keeps the entries that fall inside the
     * archive window. onPostExecute then picks EPG rows or hourly slots on the main thread.
     */
    private class GetEpgList extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            epgList = null;
            epgList = new JSONArray();

            dataUrl = getUser.getServer()
                    + "/player_api.php?username="
                    + getUser.getUsername()
                    + "&password="
                    + getUser.getPassword()
                    + "&action=get_simple_data_table&stream_id="
                    + stream_id;

            // the request URL carries the account password, so it is not logged
            Log.d("XCIPTV_TAG", "get_simple_data_table stream_id=" + stream_id);

            WebServiceAdapter sh = new WebServiceAdapter();
            String jsonStr = sh.getJSONFromUrl(dataUrl);
            try {
                // If parsing fails, the catch below leaves both lists as filled so far, empty when
                // nothing parsed, so onPostExecute falls back to hourly slots.
                result = new JSONObject(jsonStr);
                epgList = new JSONArray(result.getString("epg_listings"));
                epg_title = new String[epgList.length()];

                for (int i = 0; i < epgList.length(); i++) {
                    // Each entry has its own try, so a malformed entry is skipped and the rest are
                    // still read.
                    try {
                        JSONObject epgItem = epgList.getJSONObject(i);

                        // Keeps an entry when Config.DateCompare reports smaller for the window
                        // start against its start, and larger for the window end against its end.
                        if (Config.DateCompare(start_time, epgItem.getString("start"), sdf).equals("smaller") && Config.DateCompare(end_time, epgItem.getString("end"), sdf).equals("larger")) {

                            HashMap<String, String> map = new HashMap<String, String>();
                            // Titles and descriptions go through Config.decodeBase64. list gets
                            // display times and list2 raw times, added in pairs to keep the two
                            // lists parallel.
                            map.put("title", Config.decodeBase64(epgItem.getString("title")));
                            map.put("start", Config.convertDateFormat(epgItem.getString("start")));
                            map.put("end", Config.convertDateFormat(epgItem.getString("end")));
                            list.add(map);

                            HashMap<String, String> map2 = new HashMap<String, String>();
                            map2.put("title", Config.decodeBase64(epgItem.getString("title")));
                            map2.put("start", (epgItem.getString("start")));
                            map2.put("end", (epgItem.getString("end")));
                            map2.put("description", Config.decodeBase64(epgItem.getString("description")));
                            list2.add(map2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Programme rows when any EPG entry falls in the archive window, else hourly slots.
            if (!list2.isEmpty()) {
                Log.d("XCIPTV_TAG", "EPG Length not empty");
                // epg_exist is set after the list is built; only the row click handler reads it
                // later.
                EPGSetupListview();
                epg_exist = "YES";
            } else {
                Log.d("XCIPTV_TAG", "EPG Length  empty");
                SetupListview();
                epg_exist = "NO";
            }
        }
    }
}
