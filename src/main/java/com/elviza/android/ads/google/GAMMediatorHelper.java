package com.elviza.android.ads.google;

class GAMMediatorHelper {

    private GAMMediatorHelper()
    {}

    // Maps a GAM load error code to the SDK's result code.
    public static int mapResultCode(final int resultCode) {

        // Codes other than 1, 2 and 3 keep the default 3. GAM's 3 maps to 0, while 1 and 2 keep
        // their values.
        int adViewResultCode = 3;

        switch (resultCode) {
            case 1:
                adViewResultCode = 1;

                break;

            case 2:
                adViewResultCode = 2;

                break;

            case 3:
                adViewResultCode = 0;

                break;
        }

        return adViewResultCode;

    }
}
