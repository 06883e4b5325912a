// Stand-in for the default body of HyprMX's PlacementListener.onAdExpired: an expired placement asks nothing of the listener.
package compat;

import com.hyprmx.android.sdk.placement.Placement;
import com.hyprmx.android.sdk.placement.PlacementListener;

public final class PlacementListenerDefaults {

    private PlacementListenerDefaults() {
    }

    public static void onAdExpired(PlacementListener listener, Placement placement) {
    }
}
