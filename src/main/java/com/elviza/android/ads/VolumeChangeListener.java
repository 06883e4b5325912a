/*
 * onPrepared gives the starting level, and onVolumeChange gives only levels that differ from the
 * last one reported.
 */
package com.elviza.android.ads;

/**
 * Hears the device's media volume (0-15 steps): once when the observer starts, then on each change.
 */
interface VolumeChangeListener {
    void onPrepared(int volume);

    void onVolumeChange(int volume);
}
