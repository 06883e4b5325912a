/*
 * Connects the HyprMX SDK to the mediation framework's Mediator contract for interstitial,
 * rewarded video and banner ads. The HyprMX singleton is initialized once per process: a
 * background task loads or creates a persisted user id, and HyprMX.initialize is then called with
 * consent mapped from the GDPR status. Interstitial and rewarded loads fail at once until the SDK
 * reports completion, and they restart init if it failed or never started. Otherwise they attach a
 * per-type placement listener that stores the available placement in Cache, and the show methods
 * take it from there and remove the entry. Banners are reused from the view cache when built with
 * the same Context, or else created and loaded on the UI thread.
 */
package com.elviza.android.ads.hyprmx;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.annotation.VisibleForTesting;

import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.AsyncTask;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.LVDOAdUtil;
import com.elviza.android.ads.MediationBannerListener;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.hyprmx.android.sdk.banner.HyprMXBannerListener;
import com.hyprmx.android.sdk.banner.HyprMXBannerSize;
import com.hyprmx.android.sdk.banner.HyprMXBannerView;
import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.core.HyprMXErrors;
import com.hyprmx.android.sdk.core.HyprMXIf;
import com.hyprmx.android.sdk.core.HyprMXState;
import com.hyprmx.android.sdk.placement.Placement;
import com.hyprmx.android.sdk.placement.PlacementListener;

import compat.PlacementListenerDefaults;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One instance serves one Partner; mAdSize, mPartner, mPlacement, mContext and the listener fields
 * it reads are inherited from Mediator.
 */
public class HyprMXMediator extends Mediator
{
    private static final String TAG = "HyprMXMediator";

    //---------------------

    private static final long CACHE_TTL_MS = 600000L;

    /**
     * Static, so once loaded every mediator instance in the process hands HyprMX the same id;
     * getUserId fills it lazily.
     */
    private static String userId;

    //---------------------

    public HyprMXMediator( Partner partner, Context context )
    {
        super( partner, context );
    }

    //---------------------

    @Override
    public int minSDKIntVersion()
    {
        // The minimum Android API level this adapter reports to the framework.
        return 19;
    }

    //---------------------

    @Override
    public boolean isBannerSupported()
    {
        // Only these three sizes are accepted, and selectBannerSize maps each of them to a HyprMX
        // size; every other AdSize returns false.
        if ( mAdSize.equals( AdSize.BANNER_320_50 ) )
        {
            return true;
        }
        else if ( mAdSize.equals( AdSize.MEDIUM_RECTANGLE_300_250 ) )
        {
            return true;
        }
        else if ( mAdSize.equals( AdSize.LEADERBOARD_728_90 ) )
        {
            return true;
        }

        return false;
    }

    //-----------------------

    @Override
    public boolean isConcurrentRequestAllowed( String adType )
    {
        // Allowed for every ad type, and the argument is ignored.
        return true;
    }

    //---------------------

    @Override
    @VisibleForTesting( otherwise = 4 )
    public void init( final Context context, final List<Partner> partners )
    {
        // HyprMX.INSTANCE is one object shared by all mediator instances, so this state check also
        // stops a second initialize coming from another instance.
        HyprMX hyprMXController = HyprMX.INSTANCE;

        // Only INITIALIZING and INITIALIZATION_COMPLETE stop here; FAILED and NOT_INITIALIZED fall
        // through, which lets initializeIfNecessary retry through this same method.
        if ( hyprMXController.getInitializationState() == HyprMXState.INITIALIZING ||
                hyprMXController.getInitializationState() == HyprMXState.INITIALIZATION_COMPLETE )
        {
            ChocolateLogger.w( TAG, "already initialized or initializing: " + hyprMXController.getInitializationState() );

            return;
        }

        //-----------------------

        if ( partners == null || partners.isEmpty() )
        {
            // A null or empty list returns silently and leaves the SDK uninitialized, so later
            // loads keep failing through initializeIfNecessary.
            return;
        }

        // Only the first partner's app id is used, and any other entries are ignored.
        final Partner partner = partners.get( 0 );

        //-----------------------

        final ConsentStatus consentStatus = getConsentStatus();

        // The consent value above is read on the calling thread before the async step. This
        // listener only logs; loads learn of completion by polling the state in
        // initializeIfNecessary, so a request made during init fails and is not replayed.
        final HyprMXIf.HyprMXInitializationListener listener = new HyprMXIf.HyprMXInitializationListener()
        {
            @Override
            public void initializationComplete()
            {
                ChocolateLogger.i( TAG, "initializationComplete" );

                // Logs each placement the SDK knows, which helps match mPartner.getAdPlacement()
                // against the names the SDK has configured.
                for ( Placement placement : HyprMX.INSTANCE.getPlacements() )
                {
                    ChocolateLogger.i( TAG, "placement: " + placement.toString() + " name: " + placement.getName() +
                            " type: " + placement.getType().name() );
                }
            }

            @Override
            public void initializationFailed()
            {
                ChocolateLogger.i( TAG, "initializationFailed" );
            }
        };

        //-----------------------

        new AsyncTask<Void, String>()
        {
            // The user id lookup can read shared preferences from disk on its first call, so it
            // runs in the background step.
            @Override
            public String doInBackground( Void... aParams )
            {
                return getUserId( context );
            }

            @Override
            public void onPostExecute( String aUserId )
            {
                // Initialization starts only after the id is available, so HyprMX always gets a
                // non-null user id from getUserId.
                ChocolateLogger.i( TAG, "initializing HyprMX appId: " + partner.getAppId() + " userId: " +
                        aUserId );

                HyprMX.INSTANCE.initialize( context, partner.getAppId(), aUserId, consentStatus,
                        listener );
            }
        }.execute();
    }

    //-----------------------

    @VisibleForTesting
    public boolean isInitialized()
    {
        // True only once the SDK reports INITIALIZATION_COMPLETE; INITIALIZING, FAILED and
        // NOT_INITIALIZED all give false.
        HyprMX hyprMXController = HyprMX.INSTANCE;

        if ( hyprMXController.getInitializationState() == HyprMXState.INITIALIZATION_COMPLETE )
        {
            return true;
        }

        return false;
    }

    //-----------------------

    private boolean initializeIfNecessary()
    {
        // Returns true when the SDK cannot fill yet and false only when initialization is
        // complete. For example, in state FAILED it calls init again and returns true, and the
        // caller reports a failure with code 0.
        HyprMX hyprMXController = HyprMX.INSTANCE;

        if ( hyprMXController.getInitializationState() == HyprMXState.INITIALIZATION_COMPLETE )
        {
            return false;
        }
        else if ( hyprMXController.getInitializationState() == HyprMXState.INITIALIZATION_FAILED ||
                hyprMXController.getInitializationState() == HyprMXState.NOT_INITIALIZED )
        {
            ChocolateLogger.w( TAG, "initializeIfNecessary  initializing after fail, cant fill" );

            // Wraps this instance's partner in a one-element list because init reads only
            // partners.get(0).
            List<Partner> partners = new ArrayList<Partner>( 1 );
            partners.add( mPartner );

            init( mContext, partners );
        }
        else
        {
            // Initialization is already in progress, so nothing is started, but the request still
            // cannot be filled and true is returned.
            ChocolateLogger.w( TAG, "initializeIfNecessary initializing in progress, cant fill" );
        }

        return true;
    }

    //----------------------------------------------------
    //
    //for IS
    //----------------------------------------------------

    @Override
    @VisibleForTesting( otherwise = 4 )
    public void loadInterstitialAd()
    {
        // While the SDK is not ready, the failure goes out at once with no ad object and code 0,
        // the same values as a no-fill in onAdNotAvailable.
        if ( initializeIfNecessary() )
        {
            mInterstitialListener.onInterstitialFailed( this, null, 0, null );
            return;
        }

        // The placement is looked up by the partner's placement name. A fresh listener is set on
        // each load and replaces any earlier one on that placement.
        Placement placement = HyprMX.INSTANCE.getPlacement( mPartner.getAdPlacement() );
        placement.setPlacementListener( new InterstitialPlacementListener( this ) );
        // The result arrives later through InterstitialPlacementListener: onAdAvailable caches the
        // placement and onAdNotAvailable reports a failure.
        placement.loadAd();
    }

    //----------------------------------------------------

    @Override
    @VisibleForTesting( otherwise = 4 )
    public void showInterstitialAd()
    {
        // Reads the placement that InterstitialPlacementListener.onAdAvailable stored under
        // partner name, "interstitial" and placement name; it is null if nothing is cached there.
        Placement interstitialAd = (Placement) Cache.getAdObject(
                mPartner.getPartnerName(), "interstitial", mPartner.getAdPlacement() );

        // isAdAvailable asks the SDK again, because a cached placement object may no longer hold
        // an ad.
        if ( interstitialAd != null && interstitialAd.isAdAvailable() )
        {
            ChocolateLogger.i( TAG, "showInterstitialAd. interstitialAd.getName: " + interstitialAd.getName() );

            interstitialAd.showAd();

            // The entry is removed right after showAd, so a second show without a new load takes
            // the error branch.
            Cache.removeAdObject( mPartner.getPartnerName(), "interstitial", mPartner.getAdPlacement() );
        }
        else
        {
            ChocolateLogger.e( TAG, "showInterstitialAd display error. interstitialAd: " + interstitialAd );

            // Code 6 is the same value InterstitialPlacementListener.onAdDisplayError reports, so
            // both display failures look alike to the listener.
            mInterstitialListener.onInterstitialFailed( this, interstitialAd, 6, null );
        }
    }

    //----------------------------------------------------

    @Override
    public void showPushdownAd()
    {
        //not supported
    }

    //----------------------------------------------------
    //
    //for RV
    //----------------------------------------------------

    @Override
    @VisibleForTesting( otherwise = 4 )
    public void loadRewardedAd()
    {
        // Same gate as loadInterstitialAd: while the SDK is not ready, the rewarded listener gets
        // a failure with no ad and code 0.
        if ( initializeIfNecessary() )
        {
            mMediationRewardVideoListener.onRewardedVideoFailed( this, null, 0, null );
            return;
        }

        // A new RewardedPlacementListener replaces any listener left on the placement by an
        // earlier interstitial or rewarded load of the same name.
        Placement placement = HyprMX.INSTANCE.getPlacement( mPartner.getAdPlacement() );
        placement.setPlacementListener( new RewardedPlacementListener( this ) );
        placement.loadAd();
    }

    //----------------------------------------------------

    @Override
    @VisibleForTesting( otherwise = 4 )
    public void showRewardedAd()
    {
        // Uses the "rewardvideo" key that RewardedPlacementListener.onAdAvailable writes with.
        Placement rewardedAd = (Placement) Cache.getAdObject(
                mPartner.getPartnerName(), "rewardvideo", mPartner.getAdPlacement() );

        if ( rewardedAd != null && rewardedAd.isAdAvailable() )
        {
            ChocolateLogger.i( TAG, "showRewardedAd. rewardedAd.getName: " + rewardedAd.getName() );

            rewardedAd.showAd();

            // Removed after showing, so each cached rewarded placement is shown at most once
            // through this method.
            Cache.removeAdObject( mPartner.getPartnerName(), "rewardvideo", mPartner.getAdPlacement() );
        }
        else
        {
            ChocolateLogger.e( TAG, "showRewardedAd display error. rewardedAd: " + rewardedAd );

            // Unlike interstitials, a rewarded show failure goes to onRewardedVideoShownError with
            // code 6, matching RewardedPlacementListener.onAdDisplayError.
            mMediationRewardVideoListener.onRewardedVideoShownError( this, rewardedAd, 6 );
        }
    }

    //----------------------------------------------------
    //
    //for BANNER
    //----------------------------------------------------

    @Override
    @VisibleForTesting( otherwise = 4 )
    public void showBannerAd()
    {
        ChocolateLogger.i( TAG, "load banner ad: " + mAdSize );

        //-----------------

        final HyprMXBannerListener hyprMxBannerListener = new HyprMXBannerListener()
        {
            // Keeps the outer instance, because this listener can stay attached to a view that
            // sits in the cache after this call returns.
            private final HyprMXMediator hyprMxMediator = HyprMXMediator.this;

            @Override
            public void onAdLoaded( HyprMXBannerView hyprMXBannerView )
            {
                ChocolateLogger.i( TAG, "onAdLoaded " + getAdSize( hyprMxMediator ) );
                // Attaches the detach hook first, then caches the view under partner name, size
                // string and mPlacement, the same key the lookup below uses, and only then reports
                // the load.
                decorateBanner( hyprMxMediator, hyprMXBannerView );
                Cache.putView( mPartner.getPartnerName(), getAdSizeForBanner( hyprMxMediator ).toString(), getPlacement( hyprMxMediator ), hyprMXBannerView );
                getBannerListener( hyprMxMediator ).onBannerAdLoaded( hyprMxMediator, hyprMXBannerView );
            }

            @Override
            public void onAdFailedToLoad( HyprMXBannerView hyprMXBannerView, HyprMXErrors hyprMXErrors )
            {
                ChocolateLogger.i( TAG, "onAdFailedToLoad " + getAdSizeForFailure( hyprMxMediator ) + " error: " + hyprMXErrors.toString() );

                // A NO_FILL error is reported with a null message, and any other error passes its
                // name. Both use code 0 and no ad object.
                getBannerListenerForFailure( hyprMxMediator ).onBannerAdFailed( hyprMxMediator, null,
                        0, ( hyprMXErrors != HyprMXErrors.NO_FILL ) ? hyprMXErrors.toString() : null );
            }

            @Override
            public void onAdOpened( HyprMXBannerView hyprMXBannerView )
            {
                // Open, close and leave-application events are only logged and never forwarded to
                // the banner listener.
                ChocolateLogger.i( TAG, "onAdOpened (not supported) " + getAdSizeForOpen( hyprMxMediator ) );
            }

            @Override
            public void onAdClosed( HyprMXBannerView hyprMXBannerView )
            {
                ChocolateLogger.i( TAG, "onAdClosed (not supported) " + getAdSizeForLog( hyprMxMediator ) );
            }

            @Override
            public void onAdLeftApplication( HyprMXBannerView hyprMXBannerView )
            {
                ChocolateLogger.i( TAG, "onAdLeftApplication (not supported) " + getAdSizeForLeaveApp( hyprMxMediator ) );
            }

            @Override
            public void onAdClicked( HyprMXBannerView hyprMXBannerView )
            {
                ChocolateLogger.i( TAG, "onAdClicked " + getAdSizeForClick( hyprMxMediator ) );

                // Clicks are the only event forwarded besides load and failure.
                getBannerListenerForClick( hyprMxMediator ).onBannerAdClicked( hyprMxMediator, hyprMXBannerView );
            }
        };

        //--------------------------

        try
        {
            // The key matches the putView call in onAdLoaded, so a banner loaded earlier for the
            // same size and placement is found here.
            View cachedBannerView = Cache.getView( mPartner.getPartnerName(), mAdSize.toString(), mPlacement );

            if ( cachedBannerView != null )
            {
                // A view is reused only if it was built with a Context equal to the current one.
                // For example, a banner cached from one activity and requested from another is
                // removed, and a fresh load follows.
                if ( cachedBannerView.getContext() != null && cachedBannerView.getContext().equals( mContext ) )
                {
                    ChocolateLogger.i( TAG, "Found banner view in cache: " + cachedBannerView + " " + mAdSize );

                    HyprMXBannerView hyprMXBannerView = (HyprMXBannerView) cachedBannerView;

                    // Rebinds the listener so the cached view's later clicks and events reach this
                    // request.
                    hyprMXBannerView.setListener( hyprMxBannerListener );

                    // Reported as loaded at once with no new network load, and the UI-thread load
                    // below is skipped.
                    mBannerListener.onBannerAdLoaded( this, hyprMXBannerView );

                    return;
                }
                else
                {
                    ChocolateLogger.w( TAG, "Found banner view in cache, but different original context.  view context: " + cachedBannerView.getContext() +
                            " current: " + mContext + " " + mAdSize );

                    Cache.removeView( mPartner.getPartnerName(), mAdSize.toString(), mPlacement );
                }
            }
        }
        catch ( Throwable ex )
        {
            // Any error in the cache path, such as a cast failure, is only logged, and the code
            // falls through to a fresh load.
            ChocolateLogger.e( TAG, "cached banner ad failed: " + ex );
        }

        //--------------------------

        LVDOAdUtil.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                // The view is created on the UI thread with the placement name and the HyprMX size
                // chosen by selectBannerSize.
                HyprMXBannerView hyprMXBannerView = new HyprMXBannerView( mContext, null,
                        mPartner.getAdPlacement(), getBannerSize( HyprMXMediator.this ) );

                hyprMXBannerView.setListener( hyprMxBannerListener );

                // The outcome comes back through hyprMxBannerListener, whose onAdLoaded caches the
                // view for later calls.
                hyprMXBannerView.loadAd();
            }
        } );
    }

    //----------------------------------------------------

    @Override
    public void clear()
    {

    }

    //----------------------------------------------------

    @Override
    public boolean isGDPRReady()
    {
        // Always true, because consent is passed to HyprMX by init through getConsentStatus.
        return true;
    }

    //----------------------------------------------------

    @Override
    public void destroyNative()
    {

    }

    //----------------------------------------------------

    @Override
    public void pause()
    {

    }

    //----------------------------------------------------

    @Override
    public void resume()
    {

    }

    //----------------------------------------------------
    // private help
    //----------------------------------------------------

    private String getUserId( Context context )
    {
        // Checks memory first, then the "hyprUserId" preference, and only then creates a random
        // UUID. Because it is saved with apply, the same id comes back on later launches.
        if ( userId != null )
        {
            return userId;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( context );
        userId = settings.getString( "hyprUserId", null );

        if ( userId == null )
        {
            userId = UUID.randomUUID().toString();
            settings.edit().putString( "hyprUserId", userId ).apply();
        }

        return userId;
    }

    //----------------------------------------------------

    private ConsentStatus getConsentStatus()
    {
        try
        {
            // Mapping: status 0 gives CONSENT_GIVEN and any positive value gives CONSENT_DECLINED.
            // A null or negative status, or any exception, gives CONSENT_STATUS_UNKNOWN.
            if ( ElviZaAds.getGDPRStatus() != null && ElviZaAds.getGDPRStatus().equals( 0 ) )
            {
                ChocolateLogger.w( TAG, "getConsentStatus GDPRStatus: 0" );
                return ConsentStatus.CONSENT_GIVEN;
            }
            else if ( ElviZaAds.getGDPRStatus() != null && ElviZaAds.getGDPRStatus() > 0 )
            {
                ChocolateLogger.w( TAG, "getConsentStatus. Invalid state.  GDPRStatus: " + ElviZaAds.getGDPRStatus() );
                return ConsentStatus.CONSENT_DECLINED;
            }
            else
            {
                ChocolateLogger.w( TAG, "getConsentStatus  unknown state." );
                return ConsentStatus.CONSENT_STATUS_UNKNOWN;
            }
        }
        catch ( Throwable ex )
        {
            ChocolateLogger.e( TAG, "getConsentStatus failed. " + ex );
            return ConsentStatus.CONSENT_STATUS_UNKNOWN;
        }
    }

    //---------------------

    public static String getUserId( HyprMXMediator adapter, Context context )
    {
        // Static bridge to the private getUserId, which shares the static userId field.
        return adapter.getUserId( context );
    }

    //---------------------

    private HyprMXBannerSize selectBannerSize()
    {
        // Any size other than banner or medium rectangle falls through to leaderboard;
        // isBannerSupported only accepts the leaderboard as the third size.
        if ( mAdSize.equals( AdSize.BANNER_320_50 ) )
        {
            return HyprMXBannerSize.HyprMXAdSizeBanner.INSTANCE;
        }
        else if ( mAdSize.equals( AdSize.MEDIUM_RECTANGLE_300_250 ) )
        {
            return HyprMXBannerSize.HyprMXAdSizeMediumRectangle.INSTANCE;
        }

        return HyprMXBannerSize.HyprMXAdSizeLeaderboard.INSTANCE;
    }

    //---------------------

    private void attachStateListener( final HyprMXBannerView hyprMXBannerView )
    {
        try
        {
            // The view calls cleanup when it is detached from its window, which ties the HyprMX
            // banner's teardown to the host layout.
            hyprMXBannerView.addOnAttachStateChangeListener( new View.OnAttachStateChangeListener()
            {
                @Override
                public void onViewAttachedToWindow( View v )
                {
                    ChocolateLogger.i( TAG, "onViewAttachedToWindow" );
                }

                @Override
                public void onViewDetachedFromWindow( View v )
                {
                    ChocolateLogger.i( TAG, "onViewDetachedFromWindow" );

                    hyprMXBannerView.cleanup();
                }
            } );
        }
        catch ( Throwable ex )
        {
            // A failure while adding the listener is logged and does not stop the load from being
            // reported.
            ChocolateLogger.e( TAG, "decorateHyprmxBanner", ex );
        }
    }

    //---------------------

    public static void decorateBanner( HyprMXMediator hyprMXMediator, HyprMXBannerView hyprMXBannerView )
    {
        // Called from onAdLoaded so that each newly loaded banner gets the detach cleanup hook
        // before it is cached.
        hyprMXMediator.attachStateListener( hyprMXBannerView );
    }

    //---------------------

    public static AdSize getAdSize( HyprMXMediator adapter )
    {
        // This and the static accessors below return the adapter's fields for the anonymous banner
        // listener; the variants differ only in name.
        return adapter.mAdSize;
    }

    public static AdSize getAdSizeForBanner( HyprMXMediator adapter )
    {
        return adapter.mAdSize;
    }

    public static HyprMXBannerSize getBannerSize( HyprMXMediator adapter )
    {
        // Delegates to the private selectBannerSize so the UI-thread Runnable can get the HyprMX
        // size.
        return adapter.selectBannerSize();
    }

    public static AdSize getAdSizeForLog( HyprMXMediator adapter )
    {
        return adapter.mAdSize;
    }

    public static AdSize getAdSizeForFailure( HyprMXMediator adapter )
    {
        return adapter.mAdSize;
    }

    public static AdSize getAdSizeForClick( HyprMXMediator adapter )
    {
        return adapter.mAdSize;
    }

    public static AdSize getAdSizeForOpen( HyprMXMediator adapter )
    {
        return adapter.mAdSize;
    }

    public static AdSize getAdSizeForLeaveApp( HyprMXMediator adapter )
    {
        return adapter.mAdSize;
    }

    public static String getPlacement( HyprMXMediator adapter )
    {
        return adapter.mPlacement;
    }

    /**
     * All three listener accessors return the same mBannerListener, so load, failure and click
     * reach one receiver.
     */
    public static MediationBannerListener getBannerListener( HyprMXMediator adapter )
    {
        return adapter.mBannerListener;
    }

    public static MediationBannerListener getBannerListenerForFailure( HyprMXMediator adapter )
    {
        return adapter.mBannerListener;
    }

    public static MediationBannerListener getBannerListenerForClick( HyprMXMediator adapter )
    {
        return adapter.mBannerListener;
    }

    //---------------------

    private static class RewardedPlacementListener
    implements PlacementListener
    {

        /**
         * The adapter whose partner and rewarded listener receive every callback for the
         * placement.
         */
        public final HyprMXMediator hyprMxMediator;

        public RewardedPlacementListener( HyprMXMediator hyprmxMediator )
        {
            hyprMxMediator = hyprmxMediator;
        }


        public void onAdAvailable( Placement placement )
        {
            ChocolateLogger.i( TAG, "onAdAvailable. placement: " + placement.getName() );
            // Caches the placement under the "rewardvideo" key for CACHE_TTL_MS before reporting
            // the load, so a show started from the loaded callback finds it.
            Cache.putAdObject( hyprMxMediator.mPartner.getPartnerName(), "rewardvideo", hyprMxMediator.mPartner.getAdPlacement(), placement, CACHE_TTL_MS );
            hyprMxMediator.mMediationRewardVideoListener.onRewardedVideoLoaded( hyprMxMediator, placement );
        }

        public void onAdClosed( Placement placement, boolean rewarded )
        {
            ChocolateLogger.i( TAG, "onAdClosed. placement: " + placement.getName() + " isComplete: " + rewarded );
            // Completion is reported only when HyprMX marks the ad as rewarded, and always before
            // the dismissal.
            if ( rewarded )
            {
                hyprMxMediator.mMediationRewardVideoListener.onRewardedVideoCompleted( hyprMxMediator, placement );
            }
            hyprMxMediator.mMediationRewardVideoListener.onRewardedVideoDismissed( hyprMxMediator, placement );
        }

        public void onAdDisplayError( Placement placement, HyprMXErrors hyprMXErrors )
        {
            ChocolateLogger.e( TAG, "onAdDisplayError.  hyprMXErrors: " + hyprMXErrors + " placement: " + placement.getName() );
            // Display errors use code 6, the same code showRewardedAd uses when the cached
            // placement is missing.
            hyprMxMediator.mMediationRewardVideoListener.onRewardedVideoShownError( hyprMxMediator, placement, 6 );
        }

        public void onAdExpired( Placement placement )
        {
            // Expiry is handed to PlacementListenerDefaults, and nothing is reported to the
            // mediation listener here.
            PlacementListenerDefaults.onAdExpired( this, placement );
        }

        public void onAdNotAvailable( Placement placement )
        {
            ChocolateLogger.i( TAG, "onAdNotAvailable. placement: " + placement.getName() );
            // No fill is reported with no ad and code 0, the same as the not-initialized path in
            // loadRewardedAd.
            hyprMxMediator.mMediationRewardVideoListener.onRewardedVideoFailed( hyprMxMediator, null, 0, null );
        }

        public void onAdStarted( Placement placement )
        {
            ChocolateLogger.i( TAG, "onAdStarted. placement: " + placement.getName() );
            // Fires when playback starts, which the framework receives as a shown event.
            hyprMxMediator.mMediationRewardVideoListener.onRewardedVideoShown( hyprMxMediator, placement );
        }
    }

    /**
     * Mirrors RewardedPlacementListener, but writes the "interstitial" cache key and reports to
     * mInterstitialListener.
     */
    private static class InterstitialPlacementListener
    implements PlacementListener
    {

        public final HyprMXMediator hyprMxMediator;

        public InterstitialPlacementListener( HyprMXMediator hyprmxMediator )
        {
            hyprMxMediator = hyprmxMediator;
        }


        public void onAdAvailable( Placement placement )
        {
            ChocolateLogger.i( TAG, "onAdAvailable. placement: " + placement.getName() );
            Cache.putAdObject( hyprMxMediator.mPartner.getPartnerName(), "interstitial", hyprMxMediator.mPartner.getAdPlacement(), placement, CACHE_TTL_MS );
            // Caching comes before the loaded callback for the same reason as in the rewarded
            // listener.
            hyprMxMediator.mInterstitialListener.onInterstitialLoaded( hyprMxMediator, placement );
        }

        public void onAdClosed( Placement placement, boolean rewarded )
        {
            ChocolateLogger.i( TAG, "onAdClosed. placement: " + placement.getName() + " isComplete: " + rewarded );
            // The rewarded flag is only logged, and every close is reported as a dismissal.
            hyprMxMediator.mInterstitialListener.onInterstitialDismissed( hyprMxMediator, placement );
        }

        public void onAdDisplayError( Placement placement, HyprMXErrors hyprMXErrors )
        {
            ChocolateLogger.e( TAG, "onAdDisplayError.  hyprMXErrors: " + hyprMXErrors + " placement: " + placement.getName() );
            // Uses onInterstitialFailed with code 6, the same value showInterstitialAd reports
            // when nothing can be shown.
            hyprMxMediator.mInterstitialListener.onInterstitialFailed( hyprMxMediator, placement, 6, null );
        }

        public void onAdExpired( Placement placement )
        {
            PlacementListenerDefaults.onAdExpired( this, placement );
        }

        public void onAdNotAvailable( Placement placement )
        {
            ChocolateLogger.i( TAG, "onAdNotAvailable. placement: " + placement.getName() );
            // No fill gives the same failure values as loadInterstitialAd uses before the SDK is
            // ready.
            hyprMxMediator.mInterstitialListener.onInterstitialFailed( hyprMxMediator, null, 0, null );
        }

        public void onAdStarted( Placement placement )
        {
            ChocolateLogger.i( TAG, "onAdStarted. placement: " + placement.getName() );
            // Fires when the interstitial starts playing, and the framework receives it as a shown
            // event.
            hyprMxMediator.mInterstitialListener.onInterstitialShown( hyprMxMediator, placement );
        }
    }
}
