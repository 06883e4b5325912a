// Stand-in for HyprMX's SDK interface, holding its initialisation callback.
package com.hyprmx.android.sdk.core;

public interface HyprMXIf {

    interface HyprMXInitializationListener {

        void initializationComplete();

        void initializationFailed();
    }
}
