/*
 * Checks which partners parseInitConfig keeps from a fixed config string, how CountryFilter then
 * judges them for the device, and how limited-mediation test mode narrows the set. Test mode is
 * global, so the After hook clears it to null and it cannot leak into other tests.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseInitConfigTest {
    /**
     * Only p1 to p3 are expected to survive: p4 has no ad_format and p5 is dropped even though it
     * has one.
     */
    private static final String CONFIG = "{\"CountryCode\":\"US\","
            + "\"demandPartners\":[{\"name\":\"applovin\",\"supportedCountries\":[\"DE\",\"FR\"]}],"
            + "\"p1\":{\"partner_name\":\"google\",\"ad_format\":\"banner|320x50\"},"
            + "\"p2\":{\"partner_name\":\"googleadmob\",\"ad_format\":\"interstitial|320x480\"},"
            + "\"p3\":{\"partner_name\":\"applovin\",\"ad_format\":\"interstitial|320x480\"},"
            + "\"p4\":{\"partner_name\":\"unity\"},"
            + "\"p5\":{\"partner_name\":\"chocolate\",\"ad_format\":\"interstitial|320x480\"}}";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetTestMode() {
        ElviZaAds.setAutomatedTestMode(null);
    }

    @Test
    public void partnersNeedAnAdFormatAndTheirCountry() throws Exception {
        // applovin stays in the map although its supportedCountries omit the config's US; the
        // country rule is applied by the separate check below.
        assertEquals(new HashSet<>(Arrays.asList("google", "googleadmob", "applovin")),
                ChocolateInternal.parseInitConfig(app, CONFIG).keySet());
        // applovin, listed for DE and FR only, is unsupported, while google, which has no
        // demandPartners entry, is supported.
        assertFalse(CountryFilter.isCountrySupportedByDevice(app, "applovin"));
        assertTrue(CountryFilter.isCountrySupportedByDevice(app, "google"));
    }

    @Test
    public void limitedMediationKeepsOnlyGoogle() throws Exception {
        ElviZaAds.setAutomatedTestMode(ElviZaAds.AutomatedTestMode.LIMITED_MEDIATION);
        // applovin, which the default parse keeps, is removed in this mode.
        assertEquals(new HashSet<>(Arrays.asList("google", "googleadmob")),
                ChocolateInternal.parseInitConfig(app, CONFIG).keySet());
    }
}
