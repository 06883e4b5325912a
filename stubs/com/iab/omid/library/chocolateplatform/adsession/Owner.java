// Stand-in for the IAB OM SDK's Owner: who reports the impression and the video events.
package com.iab.omid.library.chocolateplatform.adsession;

public enum Owner {
    NATIVE
}
