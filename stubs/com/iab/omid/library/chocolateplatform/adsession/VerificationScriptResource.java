// Stand-in for the IAB OM SDK's VerificationScriptResource: one verification script of a VAST ad.
package com.iab.omid.library.chocolateplatform.adsession;

import java.net.URL;

public final class VerificationScriptResource {
    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL resourceUrl,
                                                                                              String verificationParameters) {
        // Keeps none of its arguments, unlike the real resource.
        return new VerificationScriptResource();
    }
}
