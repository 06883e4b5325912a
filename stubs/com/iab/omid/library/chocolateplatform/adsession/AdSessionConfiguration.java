// Stand-in for the IAB OM SDK's AdSessionConfiguration.
package com.iab.omid.library.chocolateplatform.adsession;

public final class AdSessionConfiguration {
    public static AdSessionConfiguration createAdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner,
                                                                      boolean isolateVerificationScripts) {
        // Ignores its arguments, while the real factory checks them and can throw.
        return new AdSessionConfiguration();
    }
}
