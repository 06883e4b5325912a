// Stand-in for the IAB OM SDK's video PlayerState.
package com.iab.omid.library.chocolateplatform.adsession.video;

public enum PlayerState {
    NORMAL,
    FULLSCREEN
}
