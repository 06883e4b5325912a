package com.synolix.xciptv;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's shared settings and the helpers the screens format dates with.
 */
public class Config {

    public static String PARENTAL_CONTROL;
    public static int IJK_PLAYER_AS_RATIO;
    // "EXO" is Player One, "IJK" Player Two.
    public static String WHICH_PLAYER = "EXO";

    public static int DISPLAY_WIDTH;
    public static int DISPLAY_METRICS;
    public static String DEVICE_TYPE;

    // Epoch seconds as the server sends them, shown as a date.
    public static String convertUnixTime(String unixTime) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(unixTime) * 1000));
    }
}
