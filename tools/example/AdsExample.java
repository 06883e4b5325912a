package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.elviza.android.ads.AdRequest;
import com.elviza.android.ads.Chocolate;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.InterstitialAd;
import com.elviza.android.ads.InterstitialAdListener;

/**
 * The ad SDK as an app uses it: settings, then init with the app's API key (extra apiKey,
 * demo-key by default), showing what the SDK reports as it goes; with the extra interstitial, an
 * interstitial for that placement, loaded 2 s later and shown once loaded.
 *   tools/start --adserver stubs/adserver/partners.json example.AdsExample
 *   tools/start --adserver stubs/adserver/partners.json --seconds 4 example.AdsExample interstitial=level-1
 */
public class AdsExample extends Activity {
    private TextView status;
    private InterstitialAd interstitial;
    private String interstitialEvents = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        setContentView(status);
        String apiKey = getIntent().getStringExtra("apiKey");
        ElviZaAds.enableLogging(true);
        ElviZaAds.setUserId(this, "user-42");
        ElviZaAds.setTotalInAppPurchases(this, 4.99f);
        ElviZaAds.setCustomSegmentProperty(this, "tier", "gold");
        ElviZaAds.init(this, apiKey != null ? apiKey : "demo-key");
        String placement = getIntent().getStringExtra("interstitial");
        if (placement != null) {
            // after the prefetch that init starts has had its turn
            status.postDelayed(() -> loadInterstitial(placement), 2000);
        }
        showStatus();
    }

    private void loadInterstitial(String placement) {
        interstitial = new InterstitialAd(this, new InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(String placement) {
                interstitialEvents += " loaded (" + interstitial.getWinningPartnerName() + ")";
                interstitial.show();
            }

            @Override
            public void onInterstitialFailed(String placement, int errorCode) {
                interstitialEvents += " failed " + errorCode;
            }

            @Override
            public void onInterstitialShown(String placement) {
                interstitialEvents += " shown";
            }

            @Override
            public void onInterstitialClicked(String placement) {
                interstitialEvents += " clicked";
            }

            @Override
            public void onInterstitialDismissed(String placement) {
                interstitialEvents += " dismissed";
            }
        });
        interstitial.loadAd(new AdRequest(this), placement);
    }

    private void showStatus() {
        status.setText("initialized: " + ElviZaAds.isInitialized()
                + "\nGDPR status: " + ElviZaAds.getGDPRStatus()
                + "\nsubject to GDPR: " + Chocolate.isSubjectToGDPR(this)
                + "\nuser id: " + Chocolate.getUserId(this)
                + "\nin-app purchases: " + ElviZaAds.getTotalInAppPurchases(this)
                + "\nsegments: " + ElviZaAds.getAllCustomSegmentProperties(this)
                + "\ninterstitial:" + interstitialEvents);
        status.postDelayed(this::showStatus, 100);
    }
}
