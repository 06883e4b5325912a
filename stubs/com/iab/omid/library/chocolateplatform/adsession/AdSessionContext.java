// Stand-in for the IAB OM SDK's AdSessionContext: the OM service script and the verification scripts of a session.
package com.iab.omid.library.chocolateplatform.adsession;

import java.util.List;

public final class AdSessionContext {
    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
                                                                List<VerificationScriptResource> verificationScriptResources,
                                                                String customReferenceData) {
        // Arguments are ignored and unchecked, unlike the real factory.
        return new AdSessionContext();
    }
}
