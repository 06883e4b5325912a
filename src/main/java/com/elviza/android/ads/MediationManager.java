/*
 * Runs one client-side mediation auction per ad request. A request method stores the size,
 * placement and request options. It then checks the stored GDPR status and the API key and posts a
 * config request. A result with the expected response code becomes a MediationResponse, whose
 * partners are filtered and turned into configured Mediators that load in parallel on the UI
 * thread under a timer. Mediator callbacks record statuses under the instance lock. The auction
 * ends at most once, when every mediator has a status or the timer fires, and the chosen winner is
 * tracked and passed to the subclass's loadWinner.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

abstract class MediationManager implements RemoteResponseHandler {
  /**
   * Compared case-insensitively in applyCoppa, so "false" and "FALSE" also leave COPPA disabled.
   */
  private static final String FALSE_VALUE = "False";
  public String placementId;
  public int adCount;
  /**
   * Overwritten with the response's S2S flag each time a config response is processed.
   */
  public boolean responseFlag;
  public AdSize adSize;
  public int bannerRefreshSeconds;
  /**
   * Assigned inside performActionWhenDone under the instance lock; it stays null when no mediator
   * can be selected.
   */
  public Mediator winner;
  /**
   * Set just before the timer starts; every mediator response time is measured from this value.
   */
  private long startTime;
  public String adType;
  public static final String TAG = "MediationManager";

  private static final String SIZE_320X480 = "320x480";
  private static final String SIZE_768X1024= "768x1024";
  public AdRequest adRequest;
  /**
   * Replaced by a new list for each config response and holds only mediators that were actually
   * asked to load, sorted by priority.
   */
  public List<Mediator> mediators;
  public MediationResponse.CapInterval capInterval;
  public int maxAds;
  private boolean prefetch;
  public WeakReference<Context> contextRef = null;
  /**
   * Lets the timer thread and response callbacks race to finish the auction while only the first
   * of them runs the finishing logic.
   */
  private final AtomicBoolean auctionDone = new AtomicBoolean(false);
  private String apiKey;
  /**
   * Created together with timer for each auction in processResponse; both are null before the
   * first auction.
   */
  private TimeoutTask timeoutTask;
  private Timer timer;

  /**
   * Runs on the Timer's background thread, not on the UI thread.
   */
  public class TimeoutTask extends TimerTask {
    private TimeoutTask() {
    }

    @Override
    public void run() {
      ChocolateLogger.d(TAG, "TIMEOUT OCCURRED");
      // Ends the auction with whatever statuses the mediators hold at this moment.
      performActionWhenDone();
    }
  }

  private void performActionWhenDone() {
    ChocolateLogger.d(TAG, "performActionWhenDone : has fill: " + (winner != null) +
        " isTimedOut..." + !allMediatorsResponded() + " mediators: " + (mediators != null ? mediators.size() : 0));
    // Only the caller that flips false to true continues; a late timer or response call returns
    // here.
    if (!auctionDone.compareAndSet(false, true)) {
      return;
    }
    timer.cancel();
    if (winner == null) {
      if(!mediators.isEmpty()) {
        Mediator newWinner = null;
        synchronized (this) {
          // Selection happens under the same lock that onMediatorResponse holds while it reads
          // winner, so both see a consistent value.
          newWinner = MediatorUtils.selectWinner(mediators);
          winner = newWinner;
        }
        if (newWinner != null) {
          performWin(newWinner);
        } else {
          handleAdError(0, null);
        }
      }else{
        handleAdError(0, null);
      }
    }

    ChocolateLogger.d(TAG, "PerformActionOnAuctionDone FIRING FINAL TRACKING FOR : ALL");
    // Mediators that never answered get the elapsed time as their response time, e.g. startTime
    // 1000 and now 4000 gives 3000 ms, so each reported state carries a time.
    for (int s = 0; mediators != null && s < mediators.size(); s++) {
      if (mediators.get(s).getResponseTime() == 0) {
        mediators.get(s).setResponseTime(System.currentTimeMillis() - startTime);
      }
    }
    LVDOAdUtil.updateMediatorStates(mediators, prefetch, adType);
  }
  public MediationManager(Context context) {
    contextRef = new WeakReference<>(context);
  }

  public String getWinnerName() {
    return MediatorUtils.getPartnerName(winner);
  }

  public abstract void loadWinner(Mediator winner);
  public abstract void resume();
  public abstract void pause();
  public abstract void clear();
  public abstract void setAdListener(Partner partner, Mediator mediator);

  public boolean isPrefetch() {
    return prefetch;
  }

  /**
   * The base version only clears the partner's in-progress flag for this ad type, so later
   * requests to that partner are not rejected as concurrent; with a null mediator it does nothing
   * here.
   */
  public void handleAdError(int errorCode, Mediator mediator) {
    if(mediator != null){
      MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
    }
  }

  @Override
  public void onHandleWebServiceResult(WebServiceResult webServiceResult) {
    // Results with any other response code are ignored, and no error is reported for them.
    if (webServiceResult.getResponseCode() == 777) {
      processWebServiceResult(webServiceResult);
    }
  }

  /**
   * A null AdRequest is replaced by a new one built from the context, so later code can use
   * adRequest without null checks.
   */
  private void initRequestState(Context context, AdSize adSize, AdRequest adRequest, String placementId) {
    this.contextRef = new WeakReference<>(context);
    this.adSize = adSize;
    this.placementId = placementId;
    if (adRequest != null) {
      this.adRequest = adRequest;
    } else {
      this.adRequest = new AdRequest(context);
    }
  }

  public void requestAdWithSize(final Context context,
                                AdRequest adRequest,
                                AdSize adSize, String placementId) {

    initRequestState(context, adSize, adRequest, placementId);

    fetchConfigAfterGdpr(context);
  }

  public void requestAdWithDefaultSize(final Context context,
                                       AdRequest adRequest,
                                       final String placementId) {

    // Uses the fixed FULLSCREEN_320_480 size, whatever the caller's layout.
    initRequestState(context, AdSize.FULLSCREEN_320_480, adRequest, placementId);

    fetchConfigAfterGdpr(context);
  }

  /**
   * Acts only when the caller left COPPA unset. A null, empty or "False" value disables it and any
   * other value enables it, so "true" enables it and "FALSE" disables it.
   */
  private void applyCoppa(final MediationResponse mediationResponse) {
    final String coppaFromResponse = mediationResponse.getCoppa();
    ChocolateLogger.d(TAG, "Coppa from response: " + coppaFromResponse);
    if (adRequest.isCoppaUnset()) {
      if (TextUtils.isEmpty(coppaFromResponse) || coppaFromResponse.equalsIgnoreCase(FALSE_VALUE)) {
        adRequest.setCOPPAEnabled(false);
      } else {
        adRequest.setCOPPAEnabled(true);
      }
    }
  }

  public void requestAd(Context context, AdRequest adRequest, AdSize adSize, String placementId) {

    initRequestState(context, adSize, adRequest, placementId);

    fetchConfigAfterGdpr(context);
  }

  /**
   * adCount is later passed to each mediator as its template value.
   */
  public void requestNativeAd(Context context, AdRequest adRequest, int adCount, String placementId) {

    initRequestState(context, AdSize.NATIVE, adRequest, placementId);
    this.adCount = adCount;
    fetchConfigAfterGdpr(context);
  }

  public void requestAdWithFallbackSize(final Context context,
                                       AdRequest adRequest,
                                       final String placementId) {

    // Same flow as the default-size request but with the FULLSCREEN_320_480_ALT size.
    initRequestState(context, AdSize.FULLSCREEN_320_480_ALT, adRequest, placementId);

    fetchConfigAfterGdpr(context);
  }

  /**
   * Records fill and timing but does not end the auction; onMediatorResponse does that.
   */
  public void onMediatorAvailable(Mediator mediator) {
    mediator.setHasAd(true);
    mediator.setResponseTime(System.currentTimeMillis() - this.startTime);
    synchronized (this) {
      if(mediator.getStatus() != null){
        ChocolateLogger.w(TAG, " FILL BUT MULTIPLE RESPONSE : " + mediator);
      }
      if (!auctionDone.get()) {
        // A repeated fill report is not tracked again, but a mediator that first reported a
        // failure status is switched to available and tracked.
        if(mediator.getStatus() == null || mediator.getStatus() != LVDOConstants.LVDOAdStatus.AD_AVAILABLE) {
          ChocolateLogger.d(TAG, " FIRING SI FOR : " + mediator);
          mediator.setStatus(LVDOConstants.LVDOAdStatus.AD_AVAILABLE);
          LVDOAdUtil.fireMediatorTrack(mediator);
        }
      } else {
        // A fill after the auction is tracked separately and can no longer win.
        ChocolateLogger.d(TAG, " FIRING SI_TO FOR : " + mediator);
        mediator.setStatus(LVDOConstants.LVDOAdStatus.AD_AVAILABLE_AFTER_AUCTION);
        LVDOAdUtil.fireMediatorTrack(mediator);
      }
    }
  }

  private void fetchConfigAfterGdpr(final Context context) {

    // In bypass test mode the request fails at once, with no GDPR check or network call.
    if(ElviZaAds.automatedTestMode == ElviZaAds.AutomatedTestMode.BYPASS_ALL_ADS){
      handleAdError(16, null);
      return;
    }
    GDPRUtil.fetchStoredGdprStatus(context, new GDPRUtil.GDPRStatusListener() {
      @Override
      public void onGDPRStatus(int status) {
        // Only a zero status continues; any other status is reported as an error and sent to
        // tracking.
        if(status == 0) {
          // The session count is raised before the config request, and createPostGetConfig reads
          // it back.
          ChocolateInternal.incrementSession(context);
          MediationManager.this.apiKey = LVDOAdUtil.getApiKey();
          // With no cached key the config request is sent from the asynchronous callback, and a
          // missing key ends the request with an error.
          if(apiKey == null){
            LVDOAdUtil.fetchApiKey(context, new LVDOAdUtil.ApiKeyCallback() {
              @Override
              public void onFoundApiKey(String apiKey) {
                MediationManager.this.apiKey = apiKey;
                (new GetConfigNetworkJobThread(MediationManager.this,
                    getConfigUrl(),
                    createPostGetConfig(apiKey))).startNetworkJob();
              }

              @Override
              public void onApiKeyNotFound() {
                handleAdError(8,null);
              }
            });
          }else {
            final String configUrl = getConfigUrl();
            final PostGetConfig postGetConfig = createPostGetConfig(apiKey);

            (new GetConfigNetworkJobThread(MediationManager.this, configUrl, postGetConfig)).startNetworkJob();
          }
        }else{
          handleAdError(12, null);
          TrackingHelper.trackGdpr(MediationManager.this.contextRef.get(),status);
        }
      }
    });
  }

  /**
   * Builds the config payload from the request state, so initRequestState must have run first.
   * Optional age, gender, custom segment and A/B test fields are set only when present.
   */
  private PostGetConfig createPostGetConfig(final String apiKey) {
    final PostGetConfig postGetConfig = new PostGetConfig(apiKey, adType, adSize, LVDOConstants.SDK_VERSION, placementId);
    if (adRequest != null && adRequest.getAge() != null) {
      // Age is stored as a string on the request and parsed here.
      postGetConfig.setAge(LVDOAdUtil.parseIntSafe(adRequest.getAge()));
    }
    if (adRequest != null && adRequest.getGender() != null) {
      postGetConfig.setGender(adRequest.getGender());
    }

    postGetConfig.setDevicetype(LVDOAdUtil.getDeviceType(contextRef.get()));
    postGetConfig.setIfa(LVDOAdUtil.getAdIdentifier(contextRef.get()))
        .setConnectionType(LVDOAdUtil.getInternetConnectionType(contextRef.get()));

    // Set custom
    final JSONObject custom = Chocolate.getAllCustomSegmentProperties(contextRef.get());
    if (custom != null && custom.length() > 0) {
      postGetConfig.setCustom(custom);
    }

    final JSONObject mediationTest = ChocolateInternal.getABTest(contextRef.get(), adType);
    if(mediationTest != null){
      postGetConfig.setAbTest(mediationTest);
    }

    final int sessionCount = ChocolateInternal.getSessionCount(contextRef.get());
    postGetConfig.setActiveSessions(sessionCount);

    final float inAppRevenue = Chocolate.getTotalInAppPurchases(contextRef.get());
    postGetConfig.setInAppPurchaseAmount(inAppRevenue);

    return postGetConfig;
  }

  public void onAdExpired() {
    // Does nothing when no winner was chosen.
    if (winner != null) {
      LVDOAdUtil.fireImpressionOrClickTrack(winner, LVDOConstants.LVDOAdStatus.AD_EXPIRE_EVENT.getStatusName());
    }
  }

  private void processWebServiceResult(WebServiceResult result) {
    if (result.getStatus() == WebServiceResult.SUCCESS) {
      final MediationResponse mediationResponse = (MediationResponse) result.getData();
    if (mediationResponse != null) {
        processResponse(mediationResponse);
      } else {
        handleAdError(2, null);
      }
    } else {
      // On failure the result's retry count is passed as the error code.
      handleAdError(result.getRetryCount(), null);
    }
  }

  private void processResponse(MediationResponse mediationResponse) {
    // Set before any early return, so allMediatorsResponded and the timeout path always find a
    // list after a response arrives.
    mediators = new ArrayList<>(16);

    responseFlag = mediationResponse.isS2SEnabled();
    // request specific partner list
    List<Partner> partners = filterPartnersByRequest(mediationResponse.getPartners());
    // Size of partners
    if (partners.size() == 0) {
      ChocolateLogger.w(TAG, "warning: no partners; returning no fill");
      handleAdError(0, null);
      return;
    }

    // App-specific frequency capping
    maxAds = mediationResponse.getCapLimit();
    capInterval = mediationResponse.getCapInterval();
    bannerRefreshSeconds = mediationResponse.getBannerAdRefreshSeconds();

    // A non-null status means the server's cap, pace or enable rules reject this ad, and the
    // status name is tracked immediately.
    LVDOConstants.LVDOAdStatus status = ChocolateInternal.shouldSkipAd(
        contextRef.get(), adType, mediationResponse.getCapInterval(),
        mediationResponse.getCapLimit(), mediationResponse.getPace(), mediationResponse.isAdEnabled());

    // Kill ad request if limit is reached

    if (status != null) {
      ChocolateLogger.w(TAG, "warning: reached ad control limits set by server; returning no fill: " + status);
      handleAdError(0, null);
      TrackingHelper.trackEventImmediate(
          contextRef.get(),
          mediationResponse.getAuctionId(),
          status.getStatusName(),
          null, null, null, null,null, mediationResponse.getSecret(),  mediationResponse.getTrackerEndPoint());
      return;
    }

    Mediator mediator;

    int adSDKVersion;
    // Keyed by partner name. A second entry with the same name becomes a related partner of the
    // first mediator instead of a new mediator; for example, two "X" entries give one mediator
    // with one related partner.
    Map<String, Mediator> allHandledPartners = new HashMap<>(16);
    for (int i = 0; i < partners.size(); i++) {
      mediator = null;
      Partner partner = partners.get(i);
      partner.setType(this.adType);

      // Country specific partner list
      if (!CountryFilter.isCountrySupportedByDevice(contextRef.get(), partner.getPartnerName())) {
        ChocolateLogger.i(TAG, "performMediation.  country not supported for: " + partner.getPartnerName());
        continue;
      }

      if (allHandledPartners.containsKey(partner.getPartnerName())) {
        mediator = allHandledPartners.get(partner.getPartnerName());
        if (mediator != null) {
          mediator.addRelatedPartner(partner);
        }
        continue;
      } else {
        // The factory returns null when no adapter exists for the partner, and such partners are
        // skipped below.
        mediator = MediationPartnerFactoryUtil.createMediator(partner, contextRef.get());
        if (mediator != null) {
          allHandledPartners.put(partner.getPartnerName(), mediator);
        }
      }

      if (mediator == null) {
        ChocolateLogger.w(TAG, "Skipping mediation on partner: " + partner.getPartnerName() +
            " adapter does not exist.");
        continue;
      }

      // developer is limiting mediation for testing
      if (ElviZaAds.automatedTestMode == ElviZaAds.AutomatedTestMode.LIMITED_MEDIATION) {
        // In limited mediation test mode only the two Google partner names are kept.
        if (!(mediator.mPartner.getPartnerName().equals(LVDOConstants.PARTNER.GOOGLE.toString())
            || mediator.mPartner.getPartnerName().equals(LVDOConstants.PARTNER.GOOGLEADMOB.toString()))) {
          ChocolateLogger.w(TAG, "AutomatedTestMode is LIMITED_MEDIATION.  SKIP: " + mediator.mPartner.getPartnerName());
          continue;
        } else {
          // we keep this one because Google is allowed
          ChocolateLogger.w(TAG, "AutomatedTestMode is LIMITED_MEDIATION.  KEEP: " + mediator.mPartner.getPartnerName());
        }
      }
      // end developer is limiting mediation for testing

      adSDKVersion = Build.VERSION.SDK_INT;
      // Partners whose adapter needs a newer Android API level than the device has are skipped.
      if (adSDKVersion < mediator.minSDKIntVersion()) {
        ChocolateLogger.e(TAG, "Skipping mediation on partner: " + MediatorUtils.getPartnerName(mediator) +
            " min sdk not met: " + mediator.minSDKIntVersion() + " device: " + adSDKVersion);
        continue;
      }

      mediator.setAdSize(adSize);

      // For ad types containing "banner", mediators without banner support are dropped without
      // tracking; all other ad types keep every mediator.
      if (!adType.contains("banner") || mediator.isBannerSupported()) {
        mediator.setTemplate(adCount);
        mediator.setPlacement(placementId);

        mediator.setPrefetch(prefetch);
        mediator.setAdUnitID(apiKey);
        mediator.setAuctionId(mediationResponse.getAuctionId());
        mediator.setAuctionSecret(mediationResponse.getSecret());
        mediator.setLvdoAdRequest(adRequest);
        mediator.setTrackerEndPoint(mediationResponse.getTrackerEndPoint());
        mediator.setTrackingUrlTemplate(mediationResponse.getTrkUrl());
        mediator.setImpressionOrClickTrackingUrl(mediationResponse.getTracker());
        mediator.setRewardAdCompleteUrl(mediationResponse.getRewardAdCompleteUrl());

        // While another request to the same partner and ad type is running, the mediator is
        // rejected and tracked unless it allows concurrency. Otherwise the in-progress flag is set
        // here and cleared through handleAdError.
        if (MediationStateManager.isAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType)) {
          if (!mediator.isConcurrentRequestAllowed(adType)) {
            ChocolateLogger.e(TAG, "Concurrent request of this type not allowed by this mediator: " +
                MediatorUtils.getPartnerName(mediator) + " " + adType);
            mediator.setStatus(LVDOConstants.LVDOAdStatus.CONCURRENT_REJECT);
            LVDOAdUtil.fireMediatorTrack(mediator);

            continue;
          }
        } else {
          MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, true);
        }

        // The listener is attached before the mediator is listed, so callbacks exist before loadAd
        // runs.
        setAdListener(partner, mediator);
        mediators.add(mediator);
      }
    }

    // Wrap up
    if (mediators.isEmpty()) {
      ChocolateLogger.w("medlogs", "There are no mediation partners; no auction");
      handleAdError(0, null);
      return;
    }
    // Sort network by priority
    MediatorUtils.sortByPriority(mediators);
    // Applied after all mediators are configured but before any loadAd call.
    applyCoppa(mediationResponse);
    ChocolateLogger.d("testlogs","Time Taken For Yield Optimization And Initialization Of Parallel Request for mediators");
    ChocolateLogger.d(TAG, "START TIMER");
    // The timeout uses AD_LOAD_TIMEOUT_MILLIS for prefetch requests and RESPONSE_TIMEOUT_MILLIS
    // otherwise, measured from this start time.
    startTime = System.currentTimeMillis();

    (timer = new Timer()).schedule(timeoutTask = new TimeoutTask(), prefetch ? LVDOConstants.AD_LOAD_TIMEOUT_MILLIS : LVDOConstants.RESPONSE_TIMEOUT_MILLIS);
    // Each load is guarded separately, so a throwing mediator does not stop the others. Its status
    // stays null, so the auction then ends by timeout.
    LVDOAdUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ChocolateLogger.d(TAG, "About to request to list of mediators size: " + mediators.size());
        // Parallel ad request
        for (int i = 0; i < mediators.size(); i++) {
          try {
            Mediator med = mediators.get(i);
            ChocolateLogger.d(TAG, "Requesting to.." + med);
            med.loadAd();
          } catch (Exception e) {
            ChocolateLogger.e(TAG, "mediator.fetchAd() ", e);
          }
        }
      }
    });
  }

  /**
   * Filters the list that is passed in and returns it. With no names requested, or with ALL among
   * them, the list comes back unchanged.
   */
  private List<Partner> filterPartnersByRequest(List<Partner> rawPartners) {

    if ((this.adRequest == null) || (this.adRequest.getPartnerNames() == null || this.adRequest.getPartnerNames().size() <= 0)) {
      return rawPartners;
    }

    final Set<String> partnerNames = new HashSet<>();
    for (int i = 0; i < this.adRequest.getPartnerNames().size(); ++i) {
      final LVDOConstants.PARTNER p = this.adRequest.getPartnerNames().get(i);
      if (p.toString().equals(LVDOConstants.PARTNER.ALL.toString())) {
        return rawPartners;
      }
      partnerNames.add(p.toString());
    }

    // Walks backwards so that removals do not shift unvisited indices; requested {A} with raw [A,
    // B, C] removes C, then B, leaving [A].
    for (int i = rawPartners.size() - 1; i >= 0; --i) {
      if (!partnerNames.contains(rawPartners.get(i).getPartnerName())) {
        rawPartners.remove(i);
      }
    }
    return rawPartners;
  }

  /**
   * Stores any native or banner object first, then checks whether the auction can close early.
   */
  public void onMediatorResponse(final Mediator mediator, Object nativeAd, View bannerAd) {
    if (nativeAd != null) {
      mediator.setNativeAdObject(nativeAd);
    }
    if (bannerAd != null) {
      mediator.setAdView(bannerAd);
    }
    ChocolateLogger.d(TAG, "Response Received for " + MediatorUtils.getPartnerName(mediator) +
        " status: " + MediatorUtils.getAdStatus(mediator));
    synchronized (this) {
      // Once a winner exists or the auction is done, late responses only store their objects.
      if (winner == null && !auctionDone.get()) {
        if (allMediatorsResponded()) {
          // Cancels the pending task so the timer cannot fire once this path has started finishing
          // the auction.
          timeoutTask.cancel();
          performActionWhenDone();
        } else {
          ChocolateLogger.d(TAG, "Waiting for all partners to respond...");
        }
      }
    }
  }

  /**
   * A null status means the mediator has not answered yet; an empty list counts as all answered.
   */
  private boolean allMediatorsResponded() {
    for (int s = 0; s < mediators.size(); s++) {
      if (mediators.get(s).getStatus() == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Tracking of the win runs on the calling thread, while loadWinner is posted to the UI thread.
   */
  private void performWin(Mediator winningPartner) {
    if (winningPartner != null) {
      ChocolateLogger.d(TAG, "FIRING WIN FOR : " + winningPartner);
      winningPartner.setStatus(LVDOConstants.LVDOAdStatus.WON);
      LVDOAdUtil.fireMediatorTrack(winningPartner);
    }

    final Mediator mediator = winningPartner;
    LVDOAdUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mediator != null) {
          loadWinner(mediator);
          ChocolateLogger.d(TAG, "Winner is : " + String.valueOf(mediator));
        } else {
          MediationManager.this.handleAdError(0, null);
        }
      }
    });
  }

  /**
   * Records the failure details and timing; like onMediatorAvailable, it does not end the auction
   * itself.
   */
  public void onMediatorNoFill(final Mediator mediator, final int errorCode, String responseUrl) {
    mediator.setHasAd(false);
    mediator.setErrorCode(errorCode);
    mediator.setHasAdResponseUrl(responseUrl);
    mediator.setResponseTime(System.currentTimeMillis() - this.startTime);
    synchronized (this) {
      if(mediator.getStatus() != null){
        ChocolateLogger.w(TAG, " NO FILL BUT MULTIPLE RESPONSE : " + mediator);
      }
      if (!auctionDone.get()) {
        if(mediator.getStatus() == null) {
          ChocolateLogger.d(TAG, "FIRING UI FOR : " + mediator);
          // The tracked status is derived from the mediator's error code.
          mediator.setStatus(LVDOAdUtil.toAdStatus(errorCode));
          LVDOAdUtil.fireMediatorTrack(mediator);
        }
      } else {
        // After the auction only mediators with no status or a TIMEOUT status are marked as not
        // available after the auction, so an earlier fill or failure is not overwritten.
        if(mediator.getStatus() == null || mediator.getStatus() == LVDOConstants.LVDOAdStatus.TIMEOUT) {
          ChocolateLogger.d(TAG, " FIRING UI_TO FOR : " + mediator);
          mediator.setStatus(LVDOConstants.LVDOAdStatus.AD_NOT_AVAILABLE_AFTER_AUCTION);
          LVDOAdUtil.fireMediatorTrack(mediator);
        }
      }
    }
  }

  /**
   * Read when a config response is processed, where it picks the timeout and is copied to each
   * mediator.
   */
  public void setPrefetch(boolean prefetch) {
    this.prefetch = prefetch;
  }

  private String getConfigUrl() {
    return "https://serve.example/adrerver/ssp/getconfig";
  }
}
