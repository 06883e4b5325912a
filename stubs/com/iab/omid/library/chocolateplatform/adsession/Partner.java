// Stand-in for the IAB OM SDK's Partner: the integration partner's name and version.
package com.iab.omid.library.chocolateplatform.adsession;

public final class Partner {
    public static Partner createPartner(String name, String version) {
        return new Partner();
    }
}
