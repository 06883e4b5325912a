package com.elviza.android.ads.hyprmx;

import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.hyprmx.android.sdk.core.HyprMXErrors;
import com.hyprmx.android.sdk.placement.Placement;
import com.hyprmx.android.sdk.placement.PlacementListener;

import compat.PlacementListenerDefaults;

/**
 * Interstitial placement callbacks. They mirror the rewarded listener but report to
 * mInterstitialListener.
 */
class HyprMXMediator$5
implements PlacementListener
{

    public final HyprMXMediator hyprMxMediator;

    public HyprMXMediator$5( HyprMXMediator hyprmxMediator )
    {
        hyprMxMediator = hyprmxMediator;
    }


    public void onAdAvailable( Placement placement )
    {
        ChocolateLogger.i( "HyprMXMediator", (new StringBuilder()).append( "onAdAvailable. placement: " ).append( placement.getName() ).toString() );
        // This caches under "interstitial" for ten minutes, the key showInterstitialAd looks up.
        Cache.putAdObject( hyprMxMediator.mPartner.getPartnerName(), "interstitial", hyprMxMediator.mPartner.getAdPlacement(), placement, 600000L );
        hyprMxMediator.mInterstitialListener.onInterstitialLoaded( hyprMxMediator, placement );
    }

    public void onAdClosed( Placement placement, boolean rewarded )
    {
        ChocolateLogger.i( "HyprMXMediator", (new StringBuilder()).append( "onAdClosed. placement: " ).append( placement.getName() ).append( " isComplete: " ).append( rewarded ).toString() );
        // The rewarded flag is ignored here. Interstitials only get a dismiss event.
        hyprMxMediator.mInterstitialListener.onInterstitialDismissed( hyprMxMediator, placement );
    }

    public void onAdDisplayError( Placement placement, HyprMXErrors newerror )
    {
        ChocolateLogger.e( "HyprMXMediator", (new StringBuilder()).append( "onAdDisplayError.  hyprMXErrors: " ).append( newerror ).append( " placement: " ).append( placement.getName() ).toString() );
        hyprMxMediator.mInterstitialListener.onInterstitialFailed( hyprMxMediator, placement, 6, null );
    }

    public void onAdExpired( Placement placement )
    {
        PlacementListenerDefaults.onAdExpired( this, placement );
    }

    public void onAdNotAvailable( Placement placement )
    {
        ChocolateLogger.i( "HyprMXMediator", (new StringBuilder()).append( "onAdNotAvailable. placement: " ).append( placement.getName() ).toString() );
        // A null ad and null message signal no fill, while the display error code 6 is used only
        // on show failures.
        hyprMxMediator.mInterstitialListener.onInterstitialFailed( hyprMxMediator, null, 0, null );
    }

    public void onAdStarted( Placement placement )
    {
        ChocolateLogger.i( "HyprMXMediator", (new StringBuilder()).append( "onAdStarted. placement: " ).append( placement.getName() ).toString() );
        hyprMxMediator.mInterstitialListener.onInterstitialShown( hyprMxMediator, placement );
    }
}
