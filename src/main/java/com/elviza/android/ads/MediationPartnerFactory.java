/*
 * Static helpers that attach one kind of listener (reward video, preroll video, banner or
 * interstitial) to a given mediator.
 */
package com.elviza.android.ads;

class MediationPartnerFactory {

  /**
   * The private constructor keeps this helper class from being instantiated.
   */
  private MediationPartnerFactory() {
  }

  public static void addRewardVideoListener(Mediator mediator, MediationRewardVideoListener rewardVideoListener) {
      mediator.setRewardVideoListener(rewardVideoListener);
  }

  public static void addPrerollVideoListener(Mediator mediator, MediationPrerollVideoListener prerollVideoListener) {
      mediator.setPrerollVideoListener(prerollVideoListener);
  }

  public static void addBannerListener(Mediator mediator, MediationBannerListener bannerListener) {
      mediator.setBannerListener(bannerListener);
  }

  public static void addInterstitialListener(Mediator mediator, MediationInterstitialListener interstitialListener) {
      mediator.setInterstitialListener(interstitialListener);
  }
}
