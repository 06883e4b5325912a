package com.elviza.android.ads;

import android.content.Context;
import android.util.Log;

/**
 * Intended for internal use only.
 */
public final class ChocolateLogger {

    public static final String TAG = "ChocSDK:";
    /**
     * Null means not yet configured, which isEnabled treats as off; enable() overrides it and
     * initFromResources then keeps that value.
     */
    private static Boolean enabled = null;

    private ChocolateLogger() {

    }

    /**
     * Intended for internal use only.
     *
     * @param context context
     */
    public static void initFromResources(Context context) {

        // The resource value is applied only once and never overrides an earlier enable() call.
        if (enabled != null) {
            return;
        }

        try {
            if (context != null && context.getResources() != null) {
                enabled = context.getResources().getBoolean(R.bool.enable_vdopia_logs);
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "Could not enable logger: " + e);
        }
    }

    /**
     * Intended for internal use only.
     *
     * @param tag tag
     * @param message message
     */
    public static void d(String tag, String message) {
        // debug output is not written
        isEnabled();
    }

    /**
     * Intended for internal use only.
     *
     * @param tag tag
     * @param message message
     */
    public static void e(String tag, String message) {
        if (isEnabled()) {
            Log.e(TAG + tag, message);
        }
    }

    /**
     * Intended for internal use only.
     *
     * @param _enabled true to enable, false otherwise
     */
    public static void enable(boolean _enabled) {
        ChocolateLogger.enabled = _enabled;
    }

    /**
     * Intended for internal use only.
     *
     * @param tag tag
     * @param message message
     */
    public static void i(String tag, String message) {
        if (isEnabled()) {
            Log.i(TAG + tag, message);
        }
    }

    /**
     * Intended for internal use only.
     *
     * @param tag tag
     * @param e error
     */
    public static void info(String tag, Throwable e) {
        // Unlike the other methods, the tag is not prefixed and the output is at error level.
        if (isEnabled()) {
            Log.e(tag, "", e);
        }
    }

    /**
     * Intended for internal use only.
     *
     * @param tag tag
     * @param message message
     */
    public static void v(String tag, String message) {
        // verbose output is not written
        isEnabled();
    }

    /**
     * Intended for internal use only.
     *
     * @param tag tag
     * @param message message
     */
    public static void w(String tag, String message) {
        if (isEnabled()) {
            Log.w(TAG + tag, message);
        }
    }

    /**
     * Intended for internal use only.
     *
     * @param tag tag
     * @param message message
     * @param cause cause
     */
    public static void d(String tag, String message, Throwable cause) {
        // debug output is not written
        isEnabled();
    }

    /**
     * Intended for internal use only.
     *
     * @param tag tag
     * @param message message
     * @param cause cause
     */
    public static void v(String tag, String message, Throwable cause) {
        // verbose output is not written
        isEnabled();
    }

    /**
     * Intended for internal use only.
     *
     * @param tag tag
     * @param message message
     * @param cause cause
     */
    public static void e(String tag, String message, Throwable cause) {
        if (isEnabled()) {
            Log.e(TAG + tag, message, cause);
        }
    }

    /**
     * Intended for internal use only.
     *
     * @param tag tag
     * @param message message
     * @param cause cause
     */
    public static void i(String tag, String message, Throwable cause) {
        if (isEnabled()) {
            Log.i(TAG + tag, message, cause);
        }
    }

    /**
     * Intended for internal use only.
     *
     * @param tag tag
     * @param message message
     * @param cause cause
     */
    public static void w(String tag, String message, Throwable cause) {
        if (isEnabled()) {
            Log.w(TAG + tag, message, cause);
        }
    }

    /**
     * Intended for internal use only.
     *
     * @param tag tag
     * @param msg msg
     * @param chunkSize chunkSize
     */
    public static void logChunked(String tag, String msg, int chunkSize) {
        if (!isEnabled()) {
            return;
        }

        int msgLength = msg.length();
        int start = 0;

        while (msgLength > 0) {
            // the rest of the message fits into the last chunk
            if (chunkSize > msgLength) {
                String chunk = msg.substring(start);
                break;
            }

            String chunk = msg.substring(start, start + chunkSize);
            msgLength -= chunkSize;
            start += chunkSize;
        }
    }

    /**
     * Intended for internal use only.
     *
     * @return status
     */
    private static boolean isEnabled() {
        return enabled != null && enabled;
    }
}
