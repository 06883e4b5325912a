// Stand-in for HyprMX's errors.
package com.hyprmx.android.sdk.core;

public enum HyprMXErrors {
    NO_FILL
}
