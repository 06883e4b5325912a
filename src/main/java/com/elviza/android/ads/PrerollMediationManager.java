/*
 * Runs mediation for preroll video ads and relays each outcome to an app PrerollAdListener, always
 * with the base class's placementId. loadAd stores the listener and starts the base requestAd.
 * Mediators report back through the MediationPrerollVideoListener callbacks, which feed the base
 * onMediatorAvailable, onMediatorNoFill and onMediatorResponse. loadWinner tells the listener an
 * ad is loaded, showPrerollAd tracks the impression and shows the winner, onPrerollAdShown
 * schedules the skip button, and onPrerollAdCompleted ends the ad once and empties the preroll
 * view. Failure notices and view clearing go through LVDOAdUtil.runOnUiThread.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

class PrerollMediationManager extends MediationManager implements MediationPrerollVideoListener {

	public static final String TAG = "PrerollMediationManager";
	private LVDOPreRollAd preRollAd;
	private PrerollAdListener listener;
	/**
	 * adShown is set when loadWinner reports a loaded ad and reset in handleAdError. adCompleted
	 * is set on the first completion and never cleared in this class, so later completions are
	 * ignored.
	 */
	private boolean adShown, adCompleted;
	/**
	 * Used when the winning partner has no skip delay configured.
	 */
	private static final int SKIP_BUTTON_DEFAULT_DELAY_MS = 8000;

	public PrerollMediationManager(Context context, LVDOPreRollAd preRollAd) {
		super(context);
		adType = "preroll";
		this.preRollAd = preRollAd;
		adShown = false;
	}

	@Override
	public void clear() {
	
		// Mediator cleanup runs only when mediators exist; the view is cleared in every case.
		if(mediators != null && !mediators.isEmpty())
		{
			LVDOAdUtil.clearMediators(mediators);
			MediationStateManager.clearAdRequestInProgress(mediators, adType);
		}
		clearAdView();
		
	}
	
	private void clearAdView()
	{
		LVDOAdUtil.runOnUiThread(new Runnable() {
        	
            public void run() {
            	if(preRollAd != null)
            	{
            		preRollAd.removeAllViews();
            	}
            }
        });
	}

	public void showPrerollAd() {
		
		if (this.winner != null && this.winner.isAdReadyToShow()) {
			ChocolateLogger.d(TAG, "Showing preroll ad from for partner ::" + winner );
			// The impression is tracked and recorded before the ad is shown. The cached task,
			// keyed by "preroll" plus the size string, is removed afterwards.
			LVDOAdUtil.fireImpressionOrClickTrack(this.winner, LVDOConstants.LVDOAdStatus.VIEW_IMPRESSION.getStatusName());
			ChocolateInternal.recordImpression(contextRef.get(), adType, capInterval, maxAds);
			this.winner.showPreRollAd(preRollAd);
			ChocolateAdCache.removeTask(winner, "preroll" + adSize.toString());
			
		} else {
			// Without a ready winner, the listener gets error code 3 instead.
			ChocolateLogger.d(TAG, "showPrerollAd error");
			notifyAdFailed(preRollAd, 3);
		}		
	}
	
	@Override
	public void handleAdError(int errorCode, Mediator failedMediator) {
		super.handleAdError(errorCode, failedMediator);
		ChocolateLogger.d("prefetch_preroll", "Ad is failed to play.." + ErrorCodes.getErrorDescription(errorCode) +
					"...is Ad shown..." + adShown);
		
		
		// The listener is told either way. When a loaded ad had already been reported, adShown is
		// reset so a later loadWinner can report again.
		if (adShown) {
			notifyAdFailed(preRollAd, errorCode);
			adShown = false;
		} else {
			notifyAdFailed(preRollAd, errorCode);
		}
		
	}

	@Override
	public void loadWinner(Mediator winner) {
	
		ChocolateLogger.d("prefetch_preroll", "Preroll Mediation manager... load ad to show.");
		// adShown makes this fire once; another winner is ignored until handleAdError resets the
		// flag.
		if (preRollAd != null && !adShown) {
			adShown = true;
			preRollAd.dismiss();
			if(this.listener != null) this.listener.onPrerollAdLoaded(preRollAd, placementId);
			
		}
	}



	@Override
	public void onPrerollAdClicked(Mediator mediator, View view) {
		ChocolateLogger.d("medlogs", "Preroll Clicked from : " +mediator);
		LVDOAdUtil.fireImpressionOrClickTrack(mediator, LVDOConstants.LVDOAdStatus.CLICK_IMPRESSION.getStatusName());
		if(this.listener != null) listener.onPrerollAdClicked(view, placementId);

	}

	@Override
	public void onPrerollAdLoaded(Mediator mediator, View view) {
		// This variant passes the view; the URL overload below passes the video URL instead.
		onMediatorAvailable(mediator);
		onMediatorResponse(mediator, null, view);
	}

	@Override
	public void onPrerollAdFailed(Mediator mediator, View view, int errorCode, String errorMessage) {
		// Marks the partner's request finished before reporting no fill.
		MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
		onMediatorNoFill(mediator, errorCode, errorMessage);
		onMediatorResponse(mediator, null, view);
	}

	@Override
	public void onPrerollAdShown(Mediator mediator, View view) {
		ChocolateLogger.d(TAG, "onPrerollAdShown()");
		if (this.listener != null)
			this.listener.onPrerollAdShown(view, placementId);
		
		// The listener has already been told, so the early returns below only suppress the skip
		// button.
		if(winner != null && winner.mPartner != null){
			
			Integer skipDelay = null;
			
			//NegativeValue Skip ad configuration ( skipping is disabled)
			if(winner.mPartner.getSkipDelay() != null && winner.mPartner.getSkipDelay() < 0)
				return;
			
			// skip button overlay must be enabled for the mediator
			if(!winner.isSkipButtonOverlayEnabled()){
				return;
			}
		
			// skipDelay is in seconds: 5 gives 5000 ms, 0 shows the button on the next posted run,
			// and null falls back to 8000 ms.
			if(winner.mPartner.getSkipDelay() != null && winner.mPartner.getSkipDelay() >= 0)	//skip ad ON
				skipDelay = winner.mPartner.getSkipDelay() * 1000;
			else 
				skipDelay = SKIP_BUTTON_DEFAULT_DELAY_MS;	//default skip ad
			
			// View.postDelayed runs showSkipButton on the UI thread after the delay.
			preRollAd.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	PrerollMediationManager.this.showSkipButton();
	            }
	        }, skipDelay);
	    }else{
	    	ChocolateLogger.e(TAG, "onPrerollAdShown.  winner mediator is null.");  
	    }	
		
		
	}

	@Override
	public void onPrerollAdShownError(Mediator mediator, View view, int errorCode) {
		ChocolateLogger.e(TAG, "onPrerollAdShownError.  error: " + ErrorCodes.getErrorDescription(errorCode));
		if(this.listener != null)this.listener.onPrerollAdShownError(view, placementId);
	}
	
	
	@Override
	public void setAdListener(Partner partner, Mediator mediator) {
		MediationPartnerFactory.addPrerollVideoListener(mediator, this);
	}
	
	public void setPreRollAd(LVDOPreRollAd preRollAd) {
		this.preRollAd = preRollAd;
	}
	
	public void loadAd(Context context, AdRequest adRequest, AdSize adSize, String placement, PrerollAdListener listener) {
		this.listener = listener;
		super.requestAd(context, adRequest, adSize, placement);
	}

	public void setListener(PrerollAdListener listener) {
		this.listener = listener;
	}
	
	// internal
	private void notifyAdFailed(final View adView, final int errorCode) {
		 
         // listener is read when the runnable runs, not when it is posted, so a listener that is
         // null by then is skipped.
         LVDOAdUtil.runOnUiThread(new Runnable() {
         	
             public void run() {
            	 if (listener != null)
            		 listener.onPrerollAdFailed(adView, placementId, errorCode);
             }
         });
         
	}
	
	@Override
	public void onPrerollAdLoaded(Mediator mediator, Object prerollVideoUrl) {
		onMediatorAvailable(mediator);
		onMediatorResponse(mediator, prerollVideoUrl, null);
	}

	/**
	 * Adds the skip button over the preroll ad.
	 */
	private void showSkipButton() {
		// Any failure while inflating or adding the overlay is logged, and the ad goes on without
		// a skip button.
		try {

				LayoutInflater inflater = LayoutInflater.from(preRollAd.getContext());
				View overlayView = inflater.inflate(R.layout.fs_skip_next_button, null);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
				);
				// Pins the button to the bottom-right corner, raised by the
				// fs_skip_button_bottom_margin dimension.
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				layoutParams.bottomMargin = preRollAd.getContext().getResources().getDimensionPixelSize(R.dimen.fs_skip_button_bottom_margin);
				preRollAd.addView(overlayView, layoutParams);
				overlayView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							ChocolateLogger.d("medlogs", "Preroll Ad skip button clicked: " +winner);
							// The adCompleted guard in onPrerollAdCompleted keeps a later natural
							// completion from notifying the listener a second time.
							winner.clear();
							//After clearing the preroll Ad - notify the ad completion
							onPrerollAdCompleted(winner, preRollAd);
						}catch(Throwable t){
							ChocolateLogger.e(TAG, "preroll skip button clicked error: ", t);
						}
					}
				});
		}catch (Throwable t) {
			ChocolateLogger.e(TAG, "Error adding skip button after delay: ", t);
		}

	}


	@Override
	public void onPrerollAdCompleted(Mediator mediator, View view) {
		
		if(adCompleted) { // avoid double calling onPrerollAdCompleted()
			return;
		}
		
		adCompleted = true;
		ChocolateLogger.d("medlogs", "Preroll Ad Completed for partner..."+mediator);

		String partnerName = MediatorUtils.getPartnerName(mediator);
		// The partner's request is marked finished first; then the listener is notified, and the
		// preroll view is emptied on the UI thread.
		MediationStateManager.setAdRequestInProgress(partnerName, adType, false);
		
		if (this.listener != null)
			this.listener.onPrerollAdCompleted(view, placementId);

		clearAdView();
	
	}


	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}




}
