/*
 * Checks how the SDK's GDPR handling gates init. With the server reporting a country such as DE or
 * FR, init stops at a status until the IAB TCF keys in the default SharedPreferences settle it: 1
 * while nothing is stored, 0 with full consent, 3 without vendor consent. Two tests read consent
 * set by the app through Chocolate or stored by a consent tool under the IABConsent keys. One test
 * shows that a failure after consent still reaches the InitCallback.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class GdprTest extends AdServerTest {
    @Test
    public void inAGdprCountryInitWaitsForStatus0() throws Exception {
        // The country comes from the server's data, read during init.
        server.data.put("countryCode", "DE");
        ElviZaAds.init(app, "test-key");
        waitFor(() -> Integer.valueOf(1).equals(ElviZaAds.getGDPRStatus()));
        assertFalse(ElviZaAds.isInitialized());
        // No init-config request goes out while the status is undecided.
        assertEquals(0, count("GET /adrerver/ssp/getinitconfig/"));

        // the consent platform stores full consent: TCF with vendor 849 and purpose 1 allowed
        char[] vendors = new char[900];
        java.util.Arrays.fill(vendors, '0');
        vendors[849] = '1';
        // commit() writes synchronously, so the values are stored before waitFor starts polling.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("IABTCF_gdprApplies", 1)
                .putInt("IABTCF_PurposeOneTreatment", 0)
                .putString("IABTCF_VendorConsents", new String(vendors))
                .putString("IABTCF_PurposeConsents", "1111111111")
                .putString("IABTCF_PurposeLegitimateInterests", "0000000001")
                .commit();
        // No second init call is made; init carries on by itself once the stored consent changes.
        waitFor(ElviZaAds::isInitialized);
        assertEquals(Integer.valueOf(0), ElviZaAds.getGDPRStatus());
    }

    @Test
    public void withoutVendorConsentTheStatusIs3() throws Exception {
        // gdprApplies is set, but no vendor or purpose strings are stored at all.
        server.data.put("countryCode", "FR");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("IABTCF_gdprApplies", 1)
                .putInt("IABTCF_PurposeOneTreatment", 0)
                .commit();
        ElviZaAds.init(app, "test-key");
        waitFor(() -> Integer.valueOf(3).equals(ElviZaAds.getGDPRStatus()));
        assertFalse(ElviZaAds.isInitialized());
    }

    @Test
    public void consentSetByTheAppIsReadBack() {
        // Relies on freshProcess having nulled subjectToGdpr and reset consentString.
        assertFalse(Chocolate.isSubjectToGDPR(app));
        assertNull(Chocolate.getGDPRConsentString(app));

        Chocolate.setGDPRConsent(app, true, "CONSENT-1");
        assertTrue(Chocolate.isSubjectToGDPR(app));
        assertEquals("CONSENT-1", Chocolate.getGDPRConsentString(app));

        // Withdrawing with a null string turns the subject flag back off.
        Chocolate.setGDPRConsent(app, false, null);
        assertFalse(Chocolate.isSubjectToGDPR(app));
    }

    @Test
    public void consentStoredByTheConsentToolAfterAFirstReadIsRead() {
        assertFalse(Chocolate.isSubjectToGDPR(app));
        assertNull(Chocolate.getGDPRConsentString(app));

        // Written after the first read, with no reset in between, so those reads were not held:
        // the new values are returned.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("IABConsent_SubjectToGDPR", "1")
                .putString("IABConsent_ConsentString", "CONSENT-2")
                .commit();
        assertTrue(Chocolate.isSubjectToGDPR(app));
        assertEquals("CONSENT-2", Chocolate.getGDPRConsentString(app));
    }

    @Test
    public void aConfigFailingOnceConsentIsGivenIsReportedToTheInitCallback() throws Exception {
        server.data.put("countryCode", "DE");
        // Writes "not json" to a file in the app's files directory named after the API key.
        Files.write(new File(app.getFilesDir(), "bad-key").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        // Goes through ChocolateInternal directly so the base class's initCallback records the
        // outcome.
        ChocolateInternal.getInstance().init(app, "bad-key", null, initCallback);
        waitFor(() -> Integer.valueOf(1).equals(ElviZaAds.getGDPRStatus()));

        // GDPR does not apply: init starts again, from the API key, and reads the bad config
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("IABTCF_gdprApplies", 0).commit();
        // Only initCallback writes onError here, so it must come from this init.
        waitFor(() -> events.contains("onError"));
    }
}
