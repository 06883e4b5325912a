package com.elviza.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import java.io.IOException;
import java.util.HashMap;

/**
 * The video surface of VASTPlayer: an android.widget.VideoView and the MediaPlayer it prepares.
 */
class AbstractVideoAdsView {

    private final VideoView videoView;
    private MediaPlayer mediaPlayer;
    private String path;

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
        videoView = new VideoView(context);
    }

    public static AbstractVideoAdsView create(Context context) {
        return new AbstractVideoAdsView(context);
    }

    public View getView() {
        return videoView;
    }

    public void setVideoPath(String path) {
        this.path = path;
        videoView.setVideoPath(path);
    }

    public void start() {
        videoView.start();
    }

    public void pause() {
        videoView.pause();
    }

    public void stopPlayback() {
        videoView.stopPlayback();
    }

    public void seekTo(long position) {
        videoView.seekTo((int) position);
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public int getDuration() {
        return videoView.getDuration();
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
     * The frame at the current position, read from the video source (a VideoView's surface cannot be read back).
     */
    public Bitmap getBitmap() {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path, new HashMap<String, String>());
            return retriever.getFrameAtTime(videoView.getCurrentPosition() * 1000L);
        } catch (IOException e) {
            return null;
        }
    }

    public void setOnClickListener(final AbstractVideoViewClickListener listener) {
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
    }

    public void setOnPreparedListener(final AbstractVideoViewPreparedListener listener) {
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                listener.onPrepared();
            }
        });
    }

    public void setOnCompletionListener(final AbstractVideoViewCompletionListener listener) {
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion();
            }
        });
    }

    public void setOnErrorListener(final AbstractVideoViewErrorListener listener) {
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError(new Exception("MediaPlayer error " + what + ", " + extra));
            }
        });
    }
}
