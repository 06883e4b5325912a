package com.elviza.android.ads.hyprmx;

import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.hyprmx.android.sdk.core.HyprMXErrors;
import com.hyprmx.android.sdk.placement.Placement;
import com.hyprmx.android.sdk.placement.PlacementListener;

import compat.PlacementListenerDefaults;

/**
 * Rewarded placement callbacks. They cache the available placement and forward every event to
 * mMediationRewardVideoListener.
 */
class HyprMXMediator$4
implements PlacementListener
{

    public final HyprMXMediator hyprMxMediator;

    public HyprMXMediator$4( HyprMXMediator hyprmxMediator )
    {
        hyprMxMediator = hyprmxMediator;
    }


    public void onAdAvailable( Placement placement )
    {
        ChocolateLogger.i( "HyprMXMediator", (new StringBuilder()).append( "onAdAvailable. placement: " ).append( placement.getName() ).toString() );
        // This caches under "rewardvideo" for 600000 ms (ten minutes). showRewardedAd reads that
        // same key.
        Cache.putAdObject( hyprMxMediator.mPartner.getPartnerName(), "rewardvideo", hyprMxMediator.mPartner.getAdPlacement(), placement, 600000L );
        hyprMxMediator.mMediationRewardVideoListener.onRewardedVideoLoaded( hyprMxMediator, placement );
    }

    public void onAdClosed( Placement placement, boolean rewarded )
    {
        ChocolateLogger.i( "HyprMXMediator", (new StringBuilder()).append( "onAdClosed. placement: " ).append( placement.getName() ).append( " isComplete: " ).append( rewarded ).toString() );
        // Completion is reported before dismissal, and only when the SDK marks the view as
        // rewarded.
        if ( rewarded )
        {
            hyprMxMediator.mMediationRewardVideoListener.onRewardedVideoCompleted( hyprMxMediator, placement );
        }
        hyprMxMediator.mMediationRewardVideoListener.onRewardedVideoDismissed( hyprMxMediator, placement );
    }

    public void onAdDisplayError( Placement placement, HyprMXErrors newerror )
    {
        ChocolateLogger.e( "HyprMXMediator", (new StringBuilder()).append( "onAdDisplayError.  hyprMXErrors: " ).append( newerror ).append( " placement: " ).append( placement.getName() ).toString() );
        hyprMxMediator.mMediationRewardVideoListener.onRewardedVideoShownError( hyprMxMediator, placement, 6 );
    }

    public void onAdExpired( Placement placement )
    {
        PlacementListenerDefaults.onAdExpired( this, placement );
    }

    public void onAdNotAvailable( Placement placement )
    {
        ChocolateLogger.i( "HyprMXMediator", (new StringBuilder()).append( "onAdNotAvailable. placement: " ).append( placement.getName() ).toString() );
        // This reports a load failure with a null ad and null message, which is the same shape as
        // a no-fill.
        hyprMxMediator.mMediationRewardVideoListener.onRewardedVideoFailed( hyprMxMediator, null, 0, null );
    }

    public void onAdStarted( Placement placement )
    {
        ChocolateLogger.i( "HyprMXMediator", (new StringBuilder()).append( "onAdStarted. placement: " ).append( placement.getName() ).toString() );
        hyprMxMediator.mMediationRewardVideoListener.onRewardedVideoShown( hyprMxMediator, placement );
    }
}
