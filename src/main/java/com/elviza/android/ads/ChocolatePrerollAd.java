/*
 * Wraps one parsed VAST response as a preroll video ad and reports its lifecycle to the mediator's
 * preroll video listener. load picks the player: a VPAIDPlayer when the parser flags VPAID
 * content, otherwise a VASTPlayer. The ad then acts through that player: showIn attaches and
 * starts it, pause and resume forward to it, and destroyView releases it. Both player kinds route
 * their events back through the mediator, so the mediator must be fully set up before
 * construction. The expected order of calls is load, then showIn, then pause or resume as needed,
 * and finally destroyView.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

class ChocolatePrerollAd implements ChocolatePlatformAd, VPAIDPlayer.VPAIDAdStateListener {
    public static final String TAG = "ChocolatePrerollAd";
    private ChocolateMediator mediator;
    private Context context;

    private VASTPlayer vastPlayer;
    private VPAIDPlayer vpaidPlayer;
    private VASTXmlParser vastParser;


    /**
     * The context is read from the mediator's mContext, so a null mediator fails here rather than
     * later.
     */
    public ChocolatePrerollAd(ChocolateMediator chocolateMediator) {
        mediator = chocolateMediator;
        context = mediator.mContext;
    }

    @Override
    public void destroyView() {
        // Each player is cleaned up before its child views are removed and the field is nulled;
        // after this, isReady returns false until load runs again.
        if (vastPlayer != null) {
            vastPlayer.cleanup();
            vastPlayer.removeAllViews();
            vastPlayer = null;
        }
        if (vpaidPlayer != null) {
            vpaidPlayer.destroy();
            vpaidPlayer.removeAllViews();
            vpaidPlayer = null;
        }
    }

    @Override
    public String getWinningPartnerName() {
        return LVDOConstants.PARTNER.CHOCOLATE.toString();
    }

    @Override
    public boolean isReady() {
        // Becomes true as soon as load has created either player; it does not check the player's
        // own loading progress.
        return vastPlayer != null || vpaidPlayer != null;
    }

    @Override
    public void onVPAIDAdStateChanged(VPAIDPlayerConfig.VPAIDAdState state) {
        // Only the VPAID path arrives here. Cancelled, completed and error all map to
        // onPrerollAdCompleted, so the listener never gets a failure callback from a VPAID error.
        // Any other state is ignored.
        switch (state) {
            case ad_session_in_progress:
                mediator.mPrerollVideoListener.onPrerollAdShown(mediator, vpaidPlayer);
                break;
            case cancelled:
            case completed:
            case error:
                mediator.mPrerollVideoListener.onPrerollAdCompleted(mediator, vpaidPlayer);
                break;
            default:
                break;
        }
    }

    public void load(VASTXmlParser vastXmlParser) {
        vastParser = vastXmlParser;
        if (vastXmlParser.isVpaid) {
            vpaidPlayer = new VPAIDPlayer(context);
            vpaidPlayer.setListeners(this,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The static accessors read the mediator and vpaidPlayer fields at
                            // click time instead of capturing them when the listener is built.
                            getMediator(ChocolatePrerollAd.this).mPrerollVideoListener.onPrerollAdClicked(getMediator(ChocolatePrerollAd.this), getVpaidPlayer(ChocolatePrerollAd.this));
                        }
                    });
            // VPAID ads start on their own, play with sound and run once.
            vpaidPlayer.setAutoPlay(true);
            vpaidPlayer.setMuted(false);
            vpaidPlayer.setLooping(false);
            vpaidPlayer.loadAd(vastXmlParser.vpaidData);

            // Loaded is reported right after loadAd returns, without waiting for a callback from
            // the player.
            mediator.mPrerollVideoListener.onPrerollAdLoaded(mediator, vpaidPlayer);
        } else {

            // The ad type string "preroll", plus the mediator's size and placement, go to the
            // player along with the parser.
            vastPlayer = new VASTPlayer(context, vastXmlParser, "preroll",
                    mediator.mAdSize, mediator.mPlacement);

            // Each VAST callback is logged and then forwarded with the mediator and vastPlayer in
            // place of the player's own view and id. The player's loaded callback does nothing,
            // because loaded is already reported synchronously below.
            vastPlayer.setPrerollListener(new PrerollAdListener() {
                @Override
                public void onPrerollAdLoaded(View view, String id) {

                }

                @Override
                public void onPrerollAdFailed(View view, String id, int errorCode) {
                    ChocolateLogger.i(TAG, "onPrerollAdFailed");
                    mediator.mPrerollVideoListener.onPrerollAdFailed(mediator, vastPlayer, errorCode, null);
                }

                @Override
                public void onPrerollAdShown(View view, String id) {
                    ChocolateLogger.i(TAG, "onPrerollAdShown");
                    mediator.mPrerollVideoListener.onPrerollAdShown(mediator, vastPlayer);
                }

                @Override
                public void onPrerollAdShownError(View view, String s) {
                    ChocolateLogger.i(TAG, "onPrerollAdShownError");
                    // The player's message string is dropped, and a fixed error code is passed on
                    // instead.
                    mediator.mPrerollVideoListener.onPrerollAdShownError(mediator, vastPlayer, 3);
                }

                @Override
                public void onPrerollAdClicked(View view, String id) {
                    ChocolateLogger.i(TAG, "onPrerollAdClicked");
                    mediator.mPrerollVideoListener.onPrerollAdClicked(mediator, vastPlayer);
                }

                @Override
                public void onPrerollAdCompleted(View view, String id) {
                    ChocolateLogger.i(TAG, "onPrerollAdCompleted");
                    mediator.mPrerollVideoListener.onPrerollAdCompleted(mediator, vastPlayer);
                }
            });
            // The mediator also listens to the VAST player's bidder events.
            vastPlayer.setBidderListener(mediator);
            mediator.mPrerollVideoListener.onPrerollAdLoaded(mediator, vastPlayer);
        }
    }

    /**
     * Pausing a VAST ad here calls pausePlayback, and resume() below calls resumePlayback.
     */
    public void pause() {
        // When a VPAID player exists it takes priority; a VAST player is paused only if there is
        // no VPAID player.
        if (vpaidPlayer != null) {
            vpaidPlayer.pauseAd();
        } else if (vastPlayer != null) {
            vastPlayer.pausePlayback();
        }
    }

    public void showIn(ViewGroup renderView) {
        // Without a container, or if load never ran, failure is reported with the render view as
        // the failing view and nothing is shown.
        if (renderView == null || vastParser == null) {
            mediator.mPrerollVideoListener.onPrerollAdFailed(mediator, renderView, 3, null);
            return;
        }
        // The container is emptied first, so the player is its only child.
        renderView.removeAllViews();
        if (vastParser.isVpaid) {
            renderView.addView(vpaidPlayer);
            vpaidPlayer.startAd();
        } else {
            renderView.addView(vastPlayer);
            // VAST playback starts at position 0 ms.
            vastPlayer.playVastVideoAd(0L);
        }
    }

    public void resume() {
        if (vpaidPlayer != null) {
            vpaidPlayer.resumeAd();
        } else if (vastPlayer != null) {
            vastPlayer.resumePlayback();
        }
    }

    /**
     * These static accessors let the anonymous click listener in load reach the private fields.
     */
    public static ChocolateMediator getMediator(ChocolatePrerollAd ad) {
        return ad.mediator;
    }

    public static VPAIDPlayer getVpaidPlayer(ChocolatePrerollAd ad) {
        return ad.vpaidPlayer;
    }

    public static VASTPlayer getVastPlayer(ChocolatePrerollAd ad) {
        return ad.vastPlayer;
    }

}
