// Stand-in for HyprMX's placement types: the stand-in's placements all play to the end and reward.
package com.hyprmx.android.sdk.placement;

public enum PlacementType {
    REWARDED
}
