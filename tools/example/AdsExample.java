package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elviza.android.ads.AdRequest;
import com.elviza.android.ads.Chocolate;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.NativeAd;

/**
 * The ad SDK as an app uses it: settings, then init with the app's API key (extra apiKey,
 * demo-key by default), showing what the SDK reports as it goes, and a native ad (medium template)
 * from the auction's winner.
 *   tools/start --adserver stubs/adserver/partners.json example.AdsExample
 */
public class AdsExample extends Activity {
    private TextView status;
    private NativeAd nativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        nativeAd = new NativeAd(this);
        nativeAd.setTemplate(NativeAd.TEMPLATE_MEDIUM);
        layout.addView(status);
        layout.addView(nativeAd);
        setContentView(layout);
        String apiKey = getIntent().getStringExtra("apiKey");
        ElviZaAds.enableLogging(true);
        ElviZaAds.setUserId(this, "user-42");
        ElviZaAds.setTotalInAppPurchases(this, 4.99f);
        ElviZaAds.setCustomSegmentProperty(this, "tier", "gold");
        ElviZaAds.init(this, apiKey != null ? apiKey : "demo-key");
        nativeAd.loadAd(new AdRequest(this), "example");
        showStatus();
    }

    private void showStatus() {
        status.setText("initialized: " + ElviZaAds.isInitialized()
                + "\nGDPR status: " + ElviZaAds.getGDPRStatus()
                + "\nsubject to GDPR: " + Chocolate.isSubjectToGDPR(this)
                + "\nuser id: " + Chocolate.getUserId(this)
                + "\nin-app purchases: " + ElviZaAds.getTotalInAppPurchases(this)
                + "\nsegments: " + ElviZaAds.getAllCustomSegmentProperties(this)
                + "\nnative ad from: " + nativeAd.getWinningPartnerName());
        status.postDelayed(this::showStatus, 100);
    }
}
