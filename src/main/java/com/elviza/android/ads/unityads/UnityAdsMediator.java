/*
 * Connects Unity Ads to the mediation framework for banners, interstitials and rewarded video,
 * working on the current partner held in mPartner. Every load first runs cyclePartners, which
 * returns mPartner to the related-partner list, sorts the list and takes the first entry. A load
 * failure pops the next partner and retries until the list is empty, and only then reports
 * failure. Fullscreen shows hand the SDK a new UnityAdsListener that forwards show events. The SDK
 * is initialized in the constructor and again in init, which first writes family-policy privacy
 * metadata.
 */
package com.elviza.android.ads.unityads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.VisibleForTesting;

import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.MediationBannerListener;
import com.elviza.android.ads.MediationInterstitialListener;
import com.elviza.android.ads.MediationRewardVideoListener;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.ads.UnityAdsImplementation;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.util.Collections;
import java.util.List;

public class UnityAdsMediator extends Mediator {
  private static final String TAG = "UnityAdsMediator";

  /**
   * Replaced on every fullscreen show, so the listener's once-only flags start fresh for each
   * show.
   */
  private UnityAdsListener fullscreenListener;
  /**
   * True only when the partner's type is "rewardvideo" at construction. It decides which listener
   * receives load, failure and show events for the life of this mediator, even if later partners
   * have another type.
   */
  private final boolean rewardedMode;

  public UnityAdsMediator(Partner partner, Context context) {
    super(partner, context);
    // Test mode drives SDK debug logging.
    UnityAds.setDebugMode(isTestModeEnabled());

    try {
      // Initializes only when the SDK reports it is not yet initialized, using the partner's ad
      // unit id as the game id. initListener is already assigned here, because field initializers
      // run after super returns and before the rest of the constructor body.
      if (!UnityAds.isInitialized()) {
        ChocolateLogger.w(TAG, "instantiated.  unity sdk not initialized.  initializing.  game id: "+partner.getAdUnitId());
        UnityAds.initialize(context, partner.getAdUnitId(), ElviZaAds.isTestModeEnabled(), initListener);
      } else {
        ChocolateLogger.w(TAG, "instantiated.  unity sdk already initialized.  game id: "+partner.getAdUnitId());
      }
    } catch (Exception e) {
      ChocolateLogger.e(TAG, "UnityAdsMediator:", e);
    }
    
    this.rewardedMode = (partner != null && partner.getType() != null && partner.getType().equals("rewardvideo"));
  }

  /**
   * Only logs the outcome; no load waits for initialization or retries after it.
   */
  private final IUnityAdsInitializationListener initListener = new IUnityAdsInitializationListener() {
    
    @Override
    public void onInitializationComplete() {
      ChocolateLogger.i(TAG, "onInitializationComplete");
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String message) {
      ChocolateLogger.i(TAG, "onInitializationFailed: " + unityAdsInitializationError +" " + message);
    }
  };
  
  @Override
  public boolean isGDPRReady() {
    return true;
  }
  
  
  @Override
  @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
  public void init(Context context, final List<Partner> partners) {
    try {
      // Privacy metadata is written only when a family policy mode is set. App mode sets
      // privacy.mode to app. Any other mode sets mixed, plus user.nonbehavioral taken from the
      // non-personalized-ads setting.
      if (ElviZaAds.getGoogleFamilyPolicyMode() != ElviZaAds.GoogleFamilyPolicyMode.none ) {
        MetaData metaData = new MetaData(context);
  
        if (ElviZaAds.getGoogleFamilyPolicyMode() == ElviZaAds.GoogleFamilyPolicyMode.app ) {
          metaData.set("privacy.mode", "app");
          ChocolateLogger.i(TAG, "init. unity ads privacy.mode: app");
        } else {
          metaData.set("privacy.mode", "mixed");
          metaData.set("user.nonbehavioral", ElviZaAds.isOnlyNonPersonalizedAds());
          ChocolateLogger.i(TAG, "init. unity ads privacy.mode: mixed."
                          + " user.nonbehavioral: " + ElviZaAds.isOnlyNonPersonalizedAds());
        }
        
        //call metaData.commit() to save your data out, so the Unity Ads SDK can use it
        metaData.commit();
      }
    } catch (Throwable t) {
      ChocolateLogger.e(TAG, "init. family policy mode", t);
    }
    
    String atgGameId = null;
    // A null or empty list ends init after the metadata step, with no initialization. The game id
    // is the first non-null ad unit id in list order; for example, ids [null, "g1", "g2"] give
    // "g1".
    if (partners == null || partners.isEmpty()) return;
    for (int i=0; i< partners.size(); i++) {
      Partner p = partners.get(i);
      if (p.getAdUnitId() != null) {
        atgGameId = p.getAdUnitId();
        break;
      } 
    }
      
    ChocolateLogger.i(TAG, "init. gameId: " + atgGameId + " test mode: " + ElviZaAds.isTestModeEnabled());
    if (atgGameId != null) {
      UnityAds.initialize(context, atgGameId, ElviZaAds.isTestModeEnabled(), initListener);
    }
  }

  @Override
  public boolean isBannerSupported() {
    // Only these two fixed sizes are accepted, matching the fixed-size branch of getBannerSize.
    return mAdSize.equals(AdSize.BANNER_320_50) || mAdSize.equals(AdSize.LEADERBOARD_728_90);
  }
  
  @Override
  public void pause() {
  }

  @Override
  public void resume() {
  }

  @Override
  public void clear() {
  }
  
  @Override
  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  public void loadInterstitialAd() {
    cyclePartners();
    loadFullscreenAd();
  }
  
  @Override
  public void loadRewardedAd() {
    cyclePartners();
    loadFullscreenAd();
  }

  @Override
  public void showInterstitialAd() {
    showFullscreenAd();
  }

  @Override
  public void showPushdownAd() {
  }

  
  @Override
  public void showRewardedAd() {
    showFullscreenAd();
  }

  @Override
  public void showBannerAd() {
    // BannerView needs an Activity, so a non-Activity context fails at once with code 10 and no
    // partners are cycled.
    if (!(mContext instanceof Activity)) {
      ChocolateLogger.e(TAG, "Unity Banner Ad requires Activity Context. placement: "+ mPartner.getAdPlacement() + " size: "+mAdSize.toString());
      
      if (mBannerListener != null)
        mBannerListener.onBannerAdFailed(this, null, 10, "10");
      
      return;
    }
    
    cyclePartners();
    loadBannerAd();
  }

  /**
   * Loads a banner for the current mPartner and reuses a cached view when it can. On a load
   * failure the listener built here pops the next related partner and calls this method again, so
   * every retry also checks the cache.
   */
  private void loadBannerAd() {
    ChocolateLogger.i(TAG, "loadBannerAdInstances() remaining instances: "+getRelatedPartners().size());
    
    final BannerView.IListener listener = new BannerView.IListener() {
      @Override
      public void onBannerLoaded(BannerView bannerView) {
        ChocolateLogger.i(TAG, "onBannerLoaded. placement: "+ mPartner.getAdPlacement() + " size: "+mAdSize.toString());
        if (mBannerListener != null)
          mBannerListener.onBannerAdLoaded(UnityAdsMediator.this, bannerView);
      }

      @Override
      public void onBannerClick(BannerView bannerView) {
        ChocolateLogger.i(TAG, "onBannerClick. placement: "+ mPartner.getAdPlacement() + " size: "+mAdSize.toString());
        if (mBannerListener != null)
          mBannerListener.onBannerAdClicked(UnityAdsMediator.this, bannerView);
      }

      @Override
      public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo bannerErrorInfo) {
        ChocolateLogger.i(TAG, "onBannerFailedToLoad. placement: "+ mPartner.getAdPlacement() + " size: " + mAdSize.toString()
                        + " ad network id: " + mPartner.getAdNetworkId()
                        + " error: " + bannerErrorInfo.errorMessage);
       
       // While partners remain, a no-fill is recorded with time measured from the startTime set in
       // cyclePartners, not from this attempt. For example, a request started at 1000 ms that
       // fails at 1350 ms reports 350.
       if (!getRelatedPartners().isEmpty()) {
         sendNoFillTracker(mContext, UnityAdsMediator.this, mPartner, (int)(System.currentTimeMillis() - startTime));
         
         mPartner = (Partner) getRelatedPartners().removeFirst();
         
         ChocolateLogger.i(TAG, "banner failed; will make another attempt for "+ mPartner.getAdPlacement() +" ad network id: "+mPartner.getAdNetworkId());
         loadBannerAd();
       } else {
         if (mBannerListener != null) {
           // The final failure passes code 0 to the listener, with the SDK error code as the
           // message.
           mBannerListener.onBannerAdFailed(UnityAdsMediator.this, bannerView, 0, ""+bannerErrorInfo.errorCode);
         }
         ChocolateLogger.w(TAG, "banner failed.  no more instances left.");
       }
      }

      @Override
      public void onBannerLeftApplication(BannerView bannerView) {
        ChocolateLogger.i(TAG, "onBannerLeftApplication. placement: "+ mPartner.getAdPlacement() + " size: "+mAdSize.toString());
      }
    };
    
    try {
      // The cache key is partner name, size string and placement. A cached view is reused only if
      // it was created with the same context, and reuse calls onBannerLoaded directly without
      // loading again. A view from another context is evicted, and a new banner is loaded.
      View cachedView = Cache.getView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
      ChocolateLogger.i(TAG, "BannerCache. view: "+cachedView);
      if (cachedView != null) {
      //Returns the Context the View is currently running in, through which it can access the current theme, resources, etc.
        if (cachedView.getContext() != null && cachedView.getContext().equals(mContext)) {
          ChocolateLogger.i(TAG, "BannerCache. found banner view in cache: "+cachedView+" for key: " + mPartner.getPartnerName());
          BannerView bannerView = (BannerView)cachedView;
          bannerView.setListener(listener);
          listener.onBannerLoaded(bannerView);
          return;
        } else {
          ChocolateLogger.w(TAG, "BannerCache. found banner view in cache, but different original context."
                        +"  view context: "+ cachedView.getContext()+" current: "+mContext
                        + " for key: " + mPartner.getPartnerName());
          Cache.removeView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
        }
      }
    } catch (Throwable t) {
      // Cache errors are logged and fall through to a fresh load.
      ChocolateLogger.e(TAG, "cached native ad failed: "+t);
    }
    
    // The cast relies on showBannerAd having already checked for an Activity context.
    BannerView banner = new BannerView((Activity)mContext, mPartner.getAdPlacement(), getBannerSize());
    banner.setListener(listener);

    ChocolateLogger.i(TAG, "banner requested.  game id: "+mPartner.getAdUnitId()+" placement: "+mPartner.getAdPlacement());
    banner.load();
  }

  /**
   * Requests a fullscreen ad for mPartner's placement. The load listener either reports success or
   * retries with the next related partner, and it reports to just one of the rewarded or
   * interstitial listeners, chosen by rewardedMode.
   */
  private void loadFullscreenAd() {
    final IUnityAdsLoadListener iloadListener = new IUnityAdsLoadListener() {
      @Override
      public void onUnityAdsAdLoaded(String placementId) {
        ChocolateLogger.i(TAG, "loadFullscreenAd loaded. adPlacement: " + placementId + " type: " + mPartner.getType());
        if (rewardedMode && mMediationRewardVideoListener != null) {
          mMediationRewardVideoListener.onRewardedVideoLoaded(UnityAdsMediator.this, null);
        }

        if (!rewardedMode && mInterstitialListener != null) {
          mInterstitialListener.onInterstitialLoaded(UnityAdsMediator.this, null);
        }
      }
      
      @Override
      public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError unityAdsLoadError, String message) {
              
        ChocolateLogger.i(TAG, "loadFullscreenAd failed."+
              " instance: "+getRelatedPartners().size()+
              " adPlacement: "+ mPartner.getAdPlacement() +
              " adNetworkId: "+ mPartner.getAdNetworkId() +
              " s: " + placementId + " error: " + unityAdsLoadError + " s1: " + message);
              
        // Same fallback as for banners: each failed partner gets a no-fill tracker, then the next
        // partner from the list is loaded recursively. Only when the list is empty is failure
        // reported, with code 0.
        if (!getRelatedPartners().isEmpty()) {

          sendNoFillTracker(mContext, UnityAdsMediator.this, mPartner, (int)(System.currentTimeMillis() - startTime));
        
          mPartner = (Partner) getRelatedPartners().removeFirst();
          loadFullscreenAd();
        } else {
          ChocolateLogger.i(TAG, "loadFullscreenAd. no-fill. getRelatedPartners is empty."
                        + " adPlacement: " + mPartner.getAdPlacement()
                        + " type: " + mPartner.getType()
                        + " game id: "+mPartner.getAdUnitId()+" s: "+placementId+" unityAdsLoadError: s1: "+message);

          if (rewardedMode && mMediationRewardVideoListener != null) {
            mMediationRewardVideoListener.onRewardedVideoFailed(UnityAdsMediator.this, null, 0, null);
          }
               
          if (!rewardedMode && mInterstitialListener != null) {
            mInterstitialListener.onInterstitialFailed(UnityAdsMediator.this, null, 0, null);
          }
        }
      }
    };
    
    UnityAdsImplementation.load(mPartner.getAdPlacement(), new UnityAdsLoadOptions(), iloadListener);
  }
  
  private void cyclePartners() {
    // startTime is reset only here, so elapsed times in no-fill trackers span all retries of one
    // request.
    startTime = System.currentTimeMillis(); 
    // The current partner is put back before sorting so it competes with the rest. After
    // partnerComparator orders the list, the first entry becomes mPartner and the remainder serve
    // as fallbacks.
    getRelatedPartners().add(mPartner);
    
    Collections.sort(getRelatedPartners(), Mediator.partnerComparator);
    mPartner = (Partner) getRelatedPartners().removeFirst();
  }

  private void showFullscreenAd() {
    // Without an Activity the show fails at once with code 10, sent to the listener that matches
    // rewardedMode.
    if (!(mContext instanceof Activity)) {
      if (rewardedMode && mMediationRewardVideoListener != null) {
        mMediationRewardVideoListener.onRewardedVideoShownError(this, null, 10);
      } else if (!rewardedMode && mInterstitialListener != null) {
        mInterstitialListener.onInterstitialFailed(this, null, 10, "10");
      }
      
      ChocolateLogger.i(TAG, "showFullscreenAd failed.  requires activity context. "+mPartner.getType());
      return;
    }

    // A new listener for each show, bound to the current partner, so its once-only flags do not
    // carry over from an earlier show.
    if (rewardedMode) {
      fullscreenListener = new UnityAdsListener(this, mPartner, mMediationRewardVideoListener);
    } else {
      fullscreenListener = new UnityAdsListener(this, mPartner, mInterstitialListener);
    }

    ChocolateLogger.i(TAG, "showFullscreenAd: " + mPartner.getType());
    UnityAds.show((Activity)mContext, mPartner.getAdPlacement(), fullscreenListener);
  }

  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  public UnityBannerSize getBannerSize() {
    // The two supported sizes map to a fixed Unity size with the same width and height. Any other
    // size falls back to a size computed from the context.
    if (mAdSize.equals(AdSize.BANNER_320_50) || mAdSize.equals(AdSize.LEADERBOARD_728_90)) {
      return new UnityBannerSize(mAdSize.getWidth(), mAdSize.getHeight());
    }
    
    return UnityBannerSize.getDynamicSize(mContext);
  }
}
