/*
 * Stacks a SurfaceView under a text overlay in a FrameLayout and drives one IjkMediaPlayer at a
 * time. play releases the old player, builds a new one, routes its callbacks to the
 * IPlayerListener and prepares it asynchronously, and playback starts on prepare. play and the
 * surface callbacks meet through surfaceReady, so the display gets attached whichever of them
 * comes first. Video size reports and view size changes both run fitSurface, which resizes the
 * surface from the stored video size and scaleType. setOnPlayerListener must be called before
 * play, because every callback dereferences playerListener without a check.
 */
package com.synolix.xciptv.IJKPlayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.synolix.xciptv.IJKPlayer.listener.IPlayerListener;
import com.synolix.xciptv.IJKPlayer.listener.OnNetListener;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The app's player view: plays a stream through ijkplayer on a surface, sized as setScaleType
 * asks (Config.IJK_PLAYER_AS_RATIO: 0 fit, 1 zoom, 3 fill, 4 width, 5 height), and tells its
 * IPlayerListener what the player does. getControl() is the layer that shows the player's state.
 */
public class xciptvPlayer extends FrameLayout implements SurfaceHolder.Callback {

    private final SurfaceView surface;
    private final Control control;
    /**
     * Null before the first play and after onDestroy. Every public control method checks it, so
     * those calls do nothing without a player.
     */
    private IMediaPlayer player;
    private IPlayerListener playerListener;
    private OnNetListener netListener;
    private boolean live;
    /**
     * True between surfaceCreated and surfaceDestroyed. While it is false, play skips setDisplay
     * and surfaceCreated attaches the holder later.
     */
    private boolean surfaceReady;
    /**
     * Starts at 0, so fitSurface fits until setScaleType is called.
     */
    private int scaleType;
    /**
     * Set from the last size report and 0 until one arrives; fitSurface does nothing while either
     * is 0. The values are kept across play calls until the new stream reports its own size.
     */
    private int videoWidth;
    private int videoHeight;

    public xciptvPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        surface = new SurfaceView(context);
        surface.getHolder().addCallback(this);
        // Added before the control, so the control's text is drawn above the picture.
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        control = new Control(context);
        addView(control, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public Control getControl() {
        return control;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
        // Applies at once when a video size and view height are known; otherwise the next size
        // report or layout applies it.
        fitSurface();
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public xciptvPlayer setOnNetListener(OnNetListener netListener) {
        this.netListener = netListener;
        // Returns this so the call can be chained.
        return this;
    }

    public void setOnPlayerListener(IPlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    // Plays the stream from its start, in place of what played before.
    public void play(String url) {
        // Releases any previous player first, so at most one IjkMediaPlayer is alive.
        onDestroy();
        player = new IjkMediaPlayer();
        player.setOnPreparedListener(mp -> {
            // Starts inside the prepare callback, so the listener's onPrepared always sees a
            // player that is already started.
            mp.start();
            playerListener.onPrepared(mp);
        });
        player.setOnCompletionListener(playerListener::onCompletion);
        player.setOnErrorListener(playerListener::onError);
        player.setOnInfoListener(playerListener::onInfo);
        player.setOnVideoSizeChangedListener((mp, width, height, sarNum, sarDen) -> {
            // The size is stored before fitSurface runs, because fitSurface reads these fields
            // rather than its arguments.
            videoWidth = width;
            videoHeight = height;
            fitSurface();
            playerListener.onVideoSizeChanged(mp, width, height, sarNum, sarDen);
        });
        // Called before setDataSource, so the screen shows loading even when the source fails at
        // once.
        playerListener.onLoading();
        try {
            player.setDataSource(url);
            // Without a surface yet, surfaceCreated attaches this player once the holder exists.
            if (surfaceReady) {
                player.setDisplay(surface.getHolder());
            }
            player.prepareAsync();
        } catch (IOException e) {
            // An IO failure goes through the same onError as player errors, with MEDIA_ERROR_IO
            // and extra 0. The failed player stays in the field until the next play or onDestroy.
            playerListener.onError(player, android.media.MediaPlayer.MEDIA_ERROR_IO, 0);
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void start() {
        if (player != null) {
            player.start();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    // Milliseconds played, 0 with nothing playing.
    public int getCurrentPosition() {
        // The long is narrowed to int, which holds up to 2147483647 ms, about 24.8 days of
        // playback.
        return player == null ? 0 : (int) player.getCurrentPosition();
    }

    // Stops and frees the player; a later play() starts a new one.
    public void onDestroy() {
        if (player != null) {
            // The field is nulled after release, so later start, pause or onDestroy calls do
            // nothing.
            player.release();
            player = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (player != null) {
            // Detaches the destroyed holder; a later surfaceCreated attaches the new one.
            player.setDisplay(null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A view resize refits the surface to the new bounds.
        fitSurface();
    }

    private void fitSurface() {
        // Nothing is done before the first size report or before layout gives the view a height,
        // which also avoids dividing by zero.
        if (videoWidth == 0 || videoHeight == 0 || getHeight() == 0) {
            return;
        }
        // Example: a 1000x500 view and an 800x600 video (ratio 1.333, not wider than the view's
        // 2.0). Fit gives 667x500 (500 × 1.333 rounded). Zoom gives 1000x750 (1000 / 1.333),
        // centred and cropped by the frame.
        float ratio = (float) videoWidth / videoHeight;
        // Fit and width keep the whole width of a video wider than the view, zoom the whole height.
        boolean fullWidth = scaleType == 4
                || (scaleType != 5 && (ratio > (float) getWidth() / getHeight()) == (scaleType == 0));
        // Fill (3) stretches the surface to the whole view and ignores the ratio. Any scaleType
        // other than 0, 3, 4 and 5 takes the zoom branch.
        surface.setLayoutParams(scaleType == 3
                ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER)
                : new LayoutParams(fullWidth ? getWidth() : Math.round(getHeight() * ratio),
                        fullWidth ? Math.round(getWidth() / ratio) : getHeight(), Gravity.CENTER));
    }

    /**
     * Shows the player's state over the picture: 0 loading, 1 prepared (nothing shown),
     * 3 completed, 4 error. A screen with its own buttons sets no media player control.
     */
    public class Control extends TextView {

        private MediaController.MediaPlayerControl mediaPlayerControl;

        Control(Context context) {
            super(context);
            setTextColor(Color.WHITE);
        }

        public void setIMediaPlayerControl(MediaController.MediaPlayerControl mediaPlayerControl) {
            this.mediaPlayerControl = mediaPlayerControl;
        }

        public void setState(int state) {
            // State 1, and any number not listed, clears the text.
            setText(state == 0 ? "Loading..." : state == 3 ? "Ended" : state == 4 ? "Cannot play this stream" : "");
        }
    }
}
