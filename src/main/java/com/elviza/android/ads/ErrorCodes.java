/*
 * Maps the int error codes passed to ad listeners to short English descriptions for logs and
 * messages.
 */
package com.elviza.android.ads;

/**
 * The error codes that the SDK hands to the ad listeners.
 */
final class ErrorCodes {

    private ErrorCodes() {
    }

    public static String getErrorDescription(int errorCode) {
        // Codes are sparse: 1, 9 and 13 to 15 have no text here and fall to the default, so 9
        // gives "unknown error 9", as does any negative code.
        switch (errorCode) {
            case 0:
                return "no fill";
            case 2:
                return "network error";
            case 3:
                return "internal error: ad not ready or could not be shown";
            case 4:
                return "insecure (non-https) response";
            case 5:
                return "requests too frequent";
            case 6:
                return "ad failed to show";
            case 7:
                return "ad already shown";
            case 8:
                return "no API key";
            case 10:
                return "no activity to show the ad";
            case 11:
                return "ad expired";
            case 12:
                return "no GDPR consent";
            case 16:
                return "all ads bypassed (automated test mode)";
            default:
                return "unknown error " + errorCode;
        }
    }
}
