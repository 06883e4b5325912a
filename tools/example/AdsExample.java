package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elviza.android.ads.AdRequest;
import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.BannerAd;
import com.elviza.android.ads.Chocolate;
import com.elviza.android.ads.ElviZaAds;

/**
 * The ad SDK as an app uses it: settings, then init with the app's API key (extra apiKey,
 * demo-key by default), showing what the SDK reports as it goes, and a medium-rectangle banner
 * (demo-key's partner for it is AppLovin MAX).
 *   tools/start --adserver stubs/adserver/partners.json example.AdsExample
 */
public class AdsExample extends Activity {
    private TextView status;
    private BannerAd banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        layout.addView(status);
        banner = new BannerAd(this);
        banner.setAdSize(AdSize.MEDIUM_RECTANGLE_300_250);
        layout.addView(banner);
        setContentView(layout);
        String apiKey = getIntent().getStringExtra("apiKey");
        ElviZaAds.enableLogging(true);
        ElviZaAds.setUserId(this, "user-42");
        ElviZaAds.setTotalInAppPurchases(this, 4.99f);
        ElviZaAds.setCustomSegmentProperty(this, "tier", "gold");
        ElviZaAds.init(this, apiKey != null ? apiKey : "demo-key");
        banner.loadAd(new AdRequest(this));
        showStatus();
    }

    private void showStatus() {
        status.setText("initialized: " + ElviZaAds.isInitialized()
                + "\nGDPR status: " + ElviZaAds.getGDPRStatus()
                + "\nsubject to GDPR: " + Chocolate.isSubjectToGDPR(this)
                + "\nuser id: " + Chocolate.getUserId(this)
                + "\nin-app purchases: " + ElviZaAds.getTotalInAppPurchases(this)
                + "\nsegments: " + ElviZaAds.getAllCustomSegmentProperties(this)
                + "\nbanner: " + banner.getWinningPartnerName());
        status.postDelayed(this::showStatus, 100);
    }
}
