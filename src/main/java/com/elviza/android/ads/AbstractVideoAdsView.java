/*
 * Wraps a SurfaceView and a lazily created MediaPlayer behind start, pause, seek and stop calls.
 * The first start() builds the player from the stored path and prepares it asynchronously.
 * Requests that arrive before preparation are kept in startWhenPrepared and seekWhenPrepared and
 * replayed in the prepared callback. The prepared flag gates every call that needs a ready player,
 * so the path and the listeners must be set before start(). stopPlayback releases the player, and
 * the next start() opens a new one.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.HashMap;

/**
 * The video surface of VASTPlayer: a SurfaceView and the MediaPlayer that plays into it once the
 * surface exists. The media is opened on the first start() and plays once prepared; a seek asked
 * before that is applied then.
 */
class AbstractVideoAdsView implements SurfaceHolder.Callback {

    private final SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    private String path;
    /**
     * True only from the prepared callback until stopPlayback; each call that needs a ready player
     * checks it first.
     */
    private boolean prepared;
    private boolean startWhenPrepared;
    /**
     * A position in milliseconds kept for the prepared callback; 0 means no seek, since only
     * values above zero are applied.
     */
    private long seekWhenPrepared;
    /**
     * The three listeners are called without null checks, so all of them must be set before
     * start().
     */
    private AbstractVideoViewPreparedListener preparedListener;
    private AbstractVideoViewCompletionListener completionListener;
    private AbstractVideoViewErrorListener errorListener;

    public interface AbstractVideoViewPreparedListener {
        void onPrepared();
    }

    public interface AbstractVideoViewClickListener {
        void onClick(View view);
    }

    public interface AbstractVideoViewCompletionListener {
        void onCompletion();
    }

    public interface AbstractVideoViewErrorListener {
        boolean onError(Exception e);
    }

    private AbstractVideoAdsView(Context context) {
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
    }

    public static AbstractVideoAdsView create(Context context) {
        return new AbstractVideoAdsView(context);
    }

    public View getView() {
        return surfaceView;
    }

    public void setVideoPath(String path) {
        this.path = path;
    }

    /**
     * Before preparation this only records the wish to play, and a second start() while preparing
     * opens nothing new because mediaPlayer is already set.
     */
    public void start() {
        if (prepared) {
            mediaPlayer.start();
            return;
        }
        startWhenPrepared = true;
        if (mediaPlayer == null) {
            open();
        }
    }

    private void open() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // The saved seek runs before the listener and before start, so playback begins at
                // that position, for example at 5000 ms.
                if (seekWhenPrepared > 0) {
                    mp.seekTo((int) seekWhenPrepared);
                }
                // The listener hears of preparation before playback starts, and getDuration
                // already answers the real value because prepared is set above.
                preparedListener.onPrepared();
                if (startWhenPrepared) {
                    mp.start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                completionListener.onCompletion();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The listener's answer goes back to MediaPlayer: true marks the error handled,
                // while false lets MediaPlayer go on to call the completion listener.
                return errorListener.onError(new Exception("MediaPlayer error " + what + ", " + extra));
            }
        });
        // A bad path or player state fails here synchronously and reaches the same error listener
        // as playback errors; prepared stays false.
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            errorListener.onError(e);
        }
    }

    public void pause() {
        if (prepared) {
            mediaPlayer.pause();
        }
        // Clearing the flag also cancels a start that was still waiting for preparation.
        startWhenPrepared = false;
    }

    /**
     * After release the player is dropped, so position, duration and isPlaying answer their
     * not-prepared defaults until the next start() opens a new player.
     */
    public void stopPlayback() {
        prepared = false;
        startWhenPrepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void seekTo(long position) {
        if (prepared) {
            // MediaPlayer takes milliseconds as an int, so the long position is cast down.
            mediaPlayer.seekTo((int) position);
        } else {
            seekWhenPrepared = position;
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // Answers -1 until prepared, so callers can tell an unknown duration from a real one.
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void mute() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0f, 0f);
        }
    }

    public void unmute() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(1f, 1f);
        }
    }

    /**
     * The frame at the current position, read from the video source (a SurfaceView cannot be read back).
     */
    public Bitmap getBitmap() {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path, new HashMap<String, String>());
            // getFrameAtTime takes microseconds, so the millisecond position is scaled by 1000:
            // 2500 ms becomes 2500000 µs. Before preparation the position is 0 and a frame from
            // the start is taken.
            return retriever.getFrameAtTime(getCurrentPosition() * 1000L);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is handed to the player only when a player exists at the moment the surface
        // appears.
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            // Detaches the surface so the player stops rendering into one that is being destroyed.
            mediaPlayer.setDisplay(null);
        }
    }

    public void setOnClickListener(final AbstractVideoViewClickListener listener) {
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
    }

    public void setOnPreparedListener(AbstractVideoViewPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(AbstractVideoViewCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(AbstractVideoViewErrorListener listener) {
        errorListener = listener;
    }
}
