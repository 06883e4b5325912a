package com.elviza.android.ads;

import android.content.Context;
import android.view.View;

/**
 * A public wrapper that hands its work to one LVDOPreRollAd; the view it returns is that inner ad.
 */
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
	
	/**
	 * The body is empty, so this overload does nothing with its arguments.
	 */
	public void loadAd(AdRequest adRequest, AdSize adSize, PrerollAdListener listener) {
		
	}
	
	public void loadAd(AdRequest adRequest, AdSize adSize, String placement, PrerollAdListener listener) {
	}
	
	public void onPause() {
		ad.onPause();
	}
	
	public void onResume() {
		ad.onResume();
	}
	
	/**
	 * The body is empty, so nothing is shown.
	 */
	public void showAd() {
	}
	
}
