/*
 * A single-callback interface that xciptvPlayer accepts through setOnNetListener.
 */
package com.synolix.xciptv.IJKPlayer.listener;

/**
 * Told when the player goes on over a mobile network.
 */
public interface OnNetListener {

    void onIgnoreMobileNet();
}
