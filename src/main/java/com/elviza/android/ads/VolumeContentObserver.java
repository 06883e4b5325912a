/*
 * Reads the music stream level through AudioManager. The constructor reports the starting level to
 * onPrepared, and onChange reports only real changes, remembering the last level.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Registered on the system settings; reports the media volume to its listener when it changes.
 */
class VolumeContentObserver extends ContentObserver {

    private final AudioManager audioManager;
    private final VolumeChangeListener listener;
    private int volume;

    public VolumeContentObserver(Context context, Handler handler, VolumeChangeListener listener) {
        super(handler);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
        // The level is read and reported during construction, before the observer can be
        // registered, so the listener must be ready to receive a call at once.
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        listener.onPrepared(volume);
    }

    @Override
    public void onChange(boolean selfChange) {
        // onChange fires for any observed settings change, so comparing against the last level
        // filters out the changes that leave the volume alone.
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (current != volume) {
            volume = current;
            listener.onVolumeChange(current);
        }
    }
}
