package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.elviza.android.ads.Chocolate;
import com.elviza.android.ads.ElviZaAds;

/**
 * The ad SDK as an app uses it: settings, then init with the app's API key (extra apiKey,
 * demo-key by default), showing what the SDK reports as it goes.
 *   tools/start --adserver stubs/adserver/partners.json example.AdsExample
 */
public class AdsExample extends Activity {
    private TextView status;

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
        showStatus();
    }

    private void showStatus() {
        status.setText("initialized: " + ElviZaAds.isInitialized()
                + "\nGDPR status: " + ElviZaAds.getGDPRStatus()
                + "\nsubject to GDPR: " + Chocolate.isSubjectToGDPR(this)
                + "\nuser id: " + Chocolate.getUserId(this)
                + "\nin-app purchases: " + ElviZaAds.getTotalInAppPurchases(this)
                + "\nsegments: " + ElviZaAds.getAllCustomSegmentProperties(this));
        status.postDelayed(this::showStatus, 100);
    }
}
