/*
 * Public wrapper around the one LVDOPreRollAd created in its constructor. Every method forwards to
 * it, getAdView hands out that same object as the View to place in a layout, and the
 * three-argument loadAd passes a null placement.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.view.View;

public class PrerollAd  {

	private LVDOPreRollAd ad;
	
	public PrerollAd(Context context) {
		ad = new LVDOPreRollAd(context);
	}
	
	public void destroyView() {
		ad.destroyView();
	}
	
	public View getAdView() {
		return ad;
	}

	public String getWinningPartnerName() {
		return ad.getWinningPartnerName();
	}
	
	public boolean isReady() {
		return ad.isReady();
	}
	
	public void loadAd(AdRequest adRequest, AdSize adSize, PrerollAdListener listener) {
		loadAd(adRequest, adSize, null, listener);
	}
	
	public void loadAd(AdRequest adRequest, AdSize adSize, String placement, PrerollAdListener listener) {
		ad.loadAd(adRequest, adSize, placement, listener);
	}
	
	public void onPause() {
		ad.onPause();
	}
	
	public void onResume() {
		ad.onResume();
	}
	
	public void showAd() {
		ad.showAd();
	}
	
}
