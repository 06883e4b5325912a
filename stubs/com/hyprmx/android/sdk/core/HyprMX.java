// Stand-in for the HyprMX SDK's entry point: initialises at once and hands out the placements asked for.
package com.hyprmx.android.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.placement.Placement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HyprMX {

    public static final HyprMX INSTANCE = new HyprMX();

    private final Map<String, Placement> placements = new LinkedHashMap<>();
    private HyprMXState state = HyprMXState.NOT_INITIALIZED;
    private Context context;

    private HyprMX() {
    }

    public HyprMXState getInitializationState() {
        return state;
    }

    public List<Placement> getPlacements() {
        return new ArrayList<>(placements.values());
    }

    public Placement getPlacement(String name) {
        Placement placement = new Placement(context, name);
        placements.put(name, placement);
        return placement;
    }

    public void initialize(Context context, String distributorId, String userId, ConsentStatus consentStatus,
            final HyprMXIf.HyprMXInitializationListener listener) {
        this.context = context;
        state = HyprMXState.INITIALIZING;
        // Completes on the next main-loop turn and never fails, and the distributor id, user id
        // and consent are ignored, unlike the real SDK.
        new Handler(Looper.getMainLooper()).post(() -> {
            state = HyprMXState.INITIALIZATION_COMPLETE;
            listener.initializationComplete();
        });
    }
}
