/*
 * Callbacks that xciptvPlayer forwards from ijkplayer. onLoading comes before the data source is
 * set, and onPrepared comes only after playback has already been started. Size, info, error and
 * completion events pass through as the media player reports them.
 */
package com.synolix.xciptv.IJKPlayer.listener;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * What xciptvPlayer tells its screen about playback.
 */
public interface IPlayerListener {

    void onLoading();

    void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen);

    boolean onError(IMediaPlayer iMediaPlayer, int what, int extra);

    void onCompletion(IMediaPlayer iMediaPlayer);

    boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra);

    void onPrepared(IMediaPlayer iMediaPlayer);
}
