/*
 * Translates Unity Ads show callbacks for one fullscreen ad into the mediation listener events of
 * BaseAdListener, picking interstitial or rewarded-video events according to which constructor
 * built it. UnityAdsMediator creates a fresh instance for every show. Three flags make the shown,
 * reward-completed and dismissed events fire at most once per instance, even if the SDK repeats a
 * callback. Only show failures are filtered by ad type and placement before being forwarded.
 */
package com.elviza.android.ads.unityads;

import com.elviza.android.ads.BaseAdListener;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.MediationInterstitialListener;
import com.elviza.android.ads.MediationRewardVideoListener;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

 class UnityAdsListener
   extends BaseAdListener implements IUnityAdsShowListener {
   private static final String TAG = "UnityAdListener";

   /**
    * Fixed by the constructor: true for the rewarded-video overload and false for the interstitial
    * one; it selects the event type of every forwarded callback.
    */
   private final boolean rewarded;
   /**
    * Set on the first completion callback, so a repeated completion cannot dismiss twice.
    */
   private boolean dismissed;
   /**
    * Guards the reward event; it is set only when a COMPLETED state arrives, so a skipped view
    * never grants the reward.
    */
   private boolean rewardCompleted;
   /**
    * Set on the first start callback, so the shown event fires once per instance.
    */
   private boolean startedShow;

   public UnityAdsListener(Mediator parent, Partner p, MediationInterstitialListener interstitialListener) {
     super(parent, p, interstitialListener);
     rewarded = false;
   }

   public UnityAdsListener(Mediator parent, Partner p, MediationRewardVideoListener rewardListener) {
     super(parent, p, rewardListener);
     rewarded = true;
   }

   // returns whether the event belongs to this partner's fullscreen placement
   private boolean checkPlacement(String callbackName, String placement) {
     // Checks run in order: missing type, then a type other than interstitial or rewardvideo, then
     // the placement; each rejection logs its reason and returns false. A null placement on either
     // side counts as a mismatch.
     if (mPartner.getType() == null) {
       ChocolateLogger.w(TAG, callbackName + ". However, does not have an ad type."
               + " placement: " + placement
               + " placement(elviza): " + mPartner.getAdPlacement());
               
       return false;
     } else if (!mPartner.getType().equals("interstitial") 
             && !mPartner.getType().equals("rewardvideo") ) {
       ChocolateLogger.i(TAG, callbackName + ". However, not a fullscreen ad event."
               + " placement: " + placement
               + " placement(elviza): " + mPartner.getAdPlacement()
               + " type: " + mPartner.getType());
               
       return false;
     }
     
     if (placement == null || mPartner.getAdPlacement() == null
         || !placement.equals(mPartner.getAdPlacement())) {
         
       ChocolateLogger.i(TAG, callbackName + ".  However, different placement ready.  placement: " + placement + " placement(elviza): " + mPartner.getAdPlacement());
       return false;
     }
     
     return true;
   }
 
   @Override
   public void onUnityAdsShowClick(String placement) {
     ChocolateLogger.i(TAG, "onUnityAdsShowClick placement: " + placement);
     
     // clicks are only forwarded for interstitials
     if (!rewarded) {
       onInterstitialClicked(mMediator, null);
     }
   }
 
   @Override
   public void onUnityAdsShowComplete(String placement, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
     ChocolateLogger.i(TAG, "onUnityAdsShowComplete" 
                        + " state: " + unityAdsShowCompletionState
                        + " placement: " + placement);
     
     // The reward is reported before the dismissal. Any completion state, for example SKIPPED,
     // still dismisses, but only COMPLETED grants the reward.
     if (rewarded) {
       if (unityAdsShowCompletionState == UnityAds.UnityAdsShowCompletionState.COMPLETED && !rewardCompleted) {
         rewardCompleted = true;
         onRewardedVideoCompleted(mMediator, null);
       }

       if (!dismissed) {
         dismissed = true;
         onRewardedVideoDismissed(mMediator, null);
       }
     } else if (!dismissed) {
       dismissed = true;
       onInterstitialDismissed(mMediator, null);
     }
   }
 
   @Override
   public void onUnityAdsShowFailure(String placement, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
     ChocolateLogger.i(TAG, "onUnityAdsShowFailure " + " placement: " + placement
                     + " type: " + mPartner.getType()
                     + " placement(elviza): " + mPartner.getAdPlacement());
 
     if (!checkPlacement("onUnityAdsShowFailure", placement)) {
       return;
     }
     
     if (rewarded) {
       onRewardedVideoShownError(mMediator, null);
     }
   }
 
   @Override
   public void onUnityAdsShowStart(String placement) {
     ChocolateLogger.i(TAG, "onUnityAdsShowStart placement: " + placement);
     
     // Later start callbacks for the same show are ignored.
     if (startedShow)
       return;
     
     startedShow = true;
     
     if (rewarded) {
       onRewardedVideoShown(mMediator, null);
     } else {
       onInterstitialShown(mMediator, null);
     }
   }
 }
