/*
 * Drives the ad SDK through its public calls and reports what happens on screen. A 100 ms poll
 * rebuilds the status text from the SDK's current state and from the event log that every listener
 * callback appends to. The same poll is what notices that init has finished. From then on the ads
 * run as a chain of callbacks: each full-screen ad's failure or dismissal loads the next step, and
 * a loaded interstitial, rewarded ad or preroll is shown at once.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elviza.android.ads.AdRequest;
import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.BannerAd;
import com.elviza.android.ads.BannerAdListener;
import com.elviza.android.ads.Chocolate;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.InterstitialAd;
import com.elviza.android.ads.InterstitialAdListener;
import com.elviza.android.ads.NativeAd;
import com.elviza.android.ads.NativeAdListener;
import com.elviza.android.ads.PrerollAd;
import com.elviza.android.ads.PrerollAdListener;
import com.elviza.android.ads.RewardedAd;
import com.elviza.android.ads.RewardedAdListener;

/**
 * The ad SDK as an app uses it: settings, then init with the app's API key (extra apiKey,
 * demo-key by default), showing what the SDK reports as it goes. Once initialized it loads and
 * shows an interstitial, then a rewarded ad, then a banner (300x250) and a preroll, and a native ad
 * (medium template) beside them, listing what each ad's listener hears; a 320x50 banner loads at
 * the top from the start.
 *   tools/start --adserver stubs/adserver/partners.json --seconds 40 example.AdsExample
 */
public class AdsExample extends Activity implements InterstitialAdListener, RewardedAdListener,
        BannerAdListener, PrerollAdListener, NativeAdListener {
    private TextView status;
    private LinearLayout layout;
    private BannerAd topBanner;
    /**
     * Shared by the callbacks, which append one line each, and showStatus, which shows the whole
     * log under the SDK state; it is never cleared.
     */
    private final StringBuilder events = new StringBuilder();
    /**
     * Makes the start happen once: without it, every poll after init would schedule another
     * interstitial and native load, ten times a second.
     */
    private boolean adsStarted;
    /**
     * Each ad field is set just before its load, so the listener callbacks that follow can ask it
     * for the winning partner or show it.
     */
    private InterstitialAd interstitial;
    private RewardedAd rewarded;
    private PrerollAd preroll;
    private NativeAd nativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        topBanner = new BannerAd(this);
        topBanner.setAdSize(AdSize.BANNER_320_50);
        layout.addView(topBanner);
        layout.addView(status);
        nativeAd = new NativeAd(this);
        nativeAd.setTemplate(NativeAd.TEMPLATE_MEDIUM);
        nativeAd.setNativeAdListener(this);
        layout.addView(nativeAd);
        setContentView(layout);
        // Comes from a key=value argument given to tools/start, for example apiKey=abc.
        String apiKey = getIntent().getStringExtra("apiKey");
        ElviZaAds.enableLogging(true);
        ElviZaAds.setUserId(this, "user-42");
        ElviZaAds.setTotalInAppPurchases(this, 4.99f);
        ElviZaAds.setCustomSegmentProperty(this, "tier", "gold");
        ElviZaAds.init(this, apiKey != null ? apiKey : "demo-key");
        // This load is issued straight after init without waiting for isInitialized, unlike the
        // chained ads. The banner has no listener, so its result shows only through
        // getWinningPartnerName in the status.
        topBanner.loadAd(new AdRequest(this), "example");
        showStatus();
    }

    private void showStatus() {
        status.setText("initialized: " + ElviZaAds.isInitialized()
                + "\nGDPR status: " + ElviZaAds.getGDPRStatus()
                + "\nsubject to GDPR: " + Chocolate.isSubjectToGDPR(this)
                + "\nuser id: " + Chocolate.getUserId(this)
                + "\nin-app purchases: " + ElviZaAds.getTotalInAppPurchases(this)
                + "\nsegments: " + ElviZaAds.getAllCustomSegmentProperties(this)
                + "\n320x50 banner from: " + topBanner.getWinningPartnerName()
                + events);
        // Checked on every poll, so the chain starts within 100 ms of isInitialized turning true.
        if (!adsStarted && ElviZaAds.isInitialized()) {
            adsStarted = true;
            // 2 s later, once the SDK's own prefetch after init has ended: a load while it is in
            // flight finds that partner busy
            status.postDelayed(() -> {
                interstitial = new InterstitialAd(this, this);
                interstitial.loadAd(new AdRequest(this));
                nativeAd.loadAd(new AdRequest(this));
            }, 2000);
        }
        // Reposts itself every 100 ms for as long as the activity runs; under tools/start with
        // --seconds 40 that is up to about 400 refreshes.
        status.postDelayed(this::showStatus, 100);
    }

    private void event(String event) {
        events.append('\n').append(event);
    }

    /**
     * Reached from both the interstitial's failure and its dismissal. So the rewarded ad runs
     * whether or not the interstitial showed, and after a shown one only once it is closed.
     */
    private void loadRewarded() {
        rewarded = new RewardedAd(this, this);
        rewarded.loadAd(new AdRequest(this));
    }

    /**
     * Each call adds new views below the native ad: the 300x250 banner, then the preroll's view.
     * The preroll takes its listener with the load call rather than through a setter.
     */
    private void loadBannerAndPreroll() {
        BannerAd banner = new BannerAd(this);
        banner.setBannerAdListener(this);
        banner.setAdSize(AdSize.MEDIUM_RECTANGLE_300_250);
        layout.addView(banner);
        banner.loadAd(new AdRequest(this));
        preroll = new PrerollAd(this);
        layout.addView(preroll.getAdView());
        preroll.loadAd(new AdRequest(this), AdSize.PREROLL_320_480, this);
    }

    @Override
    public void onInterstitialLoaded(String placement) {
        event("interstitial loaded: " + interstitial.getWinningPartnerName());
        interstitial.show();
    }

    @Override
    public void onInterstitialFailed(String placement, int errorCode) {
        event("interstitial failed: " + errorCode);
        loadRewarded();
    }

    @Override
    public void onInterstitialShown(String placement) {
        event("interstitial shown");
    }

    @Override
    public void onInterstitialClicked(String placement) {
        event("interstitial clicked");
    }

    @Override
    public void onInterstitialDismissed(String placement) {
        event("interstitial dismissed");
        loadRewarded();
    }

    @Override
    public void onRewardedVideoLoaded(String placement) {
        event("rewarded loaded: " + rewarded.getWinningPartnerName());
        // The last argument is the same user id given to setUserId in onCreate.
        rewarded.showRewardAd("coins", "10", "request-1", "user-42");
    }

    @Override
    public void onRewardedVideoFailed(String placement, int errorCode) {
        event("rewarded failed: " + errorCode);
        loadBannerAndPreroll();
    }

    @Override
    public void onRewardedVideoShown(String placement) {
        event("rewarded shown");
    }

    @Override
    public void onRewardedVideoShownError(String placement, int errorCode) {
        event("rewarded shown error: " + errorCode);
    }

    /**
     * Completion is only logged; the chain moves on at dismissal.
     */
    @Override
    public void onRewardedVideoCompleted(String placement) {
        event("rewarded completed");
    }

    @Override
    public void onRewardedVideoDismissed(String placement) {
        event("rewarded dismissed");
        loadBannerAndPreroll();
    }

    @Override
    public void onBannerAdClicked(BannerAd bannerAd, String placement) {
        event("banner clicked");
    }

    @Override
    public void onBannerAdFailed(BannerAd bannerAd, String placement, int errorCode) {
        event("banner failed: " + errorCode);
    }

    @Override
    public void onBannerAdClosed(BannerAd bannerAd, String placement) {
        event("banner " + bannerAd.getWinningPartnerName() + " closed");
    }

    @Override
    public void onPrerollAdLoaded(View adView, String placement) {
        event("preroll loaded: " + preroll.getWinningPartnerName());
        preroll.showAd();
    }

    @Override
    public void onPrerollAdFailed(View adView, String placement, int errorCode) {
        event("preroll failed: " + errorCode);
    }

    @Override
    public void onPrerollAdShown(View adView, String placement) {
        event("preroll shown");
    }

    @Override
    public void onPrerollAdShownError(View adView, String placement) {
        event("preroll shown error");
    }

    @Override
    public void onPrerollAdCompleted(View adView, String placement) {
        event("preroll completed");
    }

    @Override
    public void onPrerollAdClicked(View adView, String placement) {
        event("preroll clicked");
    }

    @Override
    public void onNativeAdLoaded(View adView, String placement) {
        // Only logged: the NativeAd has been in the layout since onCreate, and adView is not
        // added.
        event("native loaded: " + nativeAd.getWinningPartnerName());
    }

    @Override
    public void onNativeAdFailed(String placement, int errorCode) {
        event("native failed: " + errorCode);
    }

    @Override
    public void onNativeAdClicked(String placement) {
        event("native clicked");
    }
}
