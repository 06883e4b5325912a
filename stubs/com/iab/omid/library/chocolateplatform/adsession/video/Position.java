// Stand-in for the IAB OM SDK's video Position.
package com.iab.omid.library.chocolateplatform.adsession.video;

public enum Position {
    STANDALONE
}
