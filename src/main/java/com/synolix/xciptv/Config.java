/*
 * Holds static state and helpers shared by the screens. Mutable static fields hold settings such
 * as the chosen player, and the methods turn server times and durations into display text. The
 * reformat-based helpers work text to text through SimpleDateFormat in UTC, while convertUnixTime
 * uses the device's zone.
 */
package com.synolix.xciptv;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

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
        // Multiplying seconds by 1000 gives the milliseconds Date needs. The date is taken in the
        // device's default zone, and non-numeric text throws NumberFormatException.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(unixTime) * 1000));
    }

    // Seconds as "HH:mm:ss".
    public static String ConvertSecondsToHourMinSeconc(int seconds) {
        // 3725 seconds gives 01:02:05. Hours do not wrap at 24, so 90000 gives 25:00:00.
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    // "yyyy-MM-dd HH:mm:ss" to the time a timeshift URL carries, "yyyy-MM-dd:HH-mm".
    public static String yyyyMMddHHmm(String dateTime) {
        // Seconds are dropped here, and yyyyMMddHHmmss brings them back as 00.
        return reformat(dateTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd:HH-mm");
    }

    // A timeshift URL's time back to "yyyy-MM-dd HH:mm:ss".
    public static String yyyyMMddHHmmss(String dateTime) {
        return reformat(dateTime, "yyyy-MM-dd:HH-mm", "yyyy-MM-dd HH:mm:ss");
    }

    // "yyyy-MM-dd HH:mm:ss" as the lists show it.
    public static String convertDateFormat(String dateTime) {
        return reformat(dateTime, "yyyy-MM-dd HH:mm:ss", "dd/MM HH:mm");
    }

    // Whole minutes from the first date to the second.
    public static int MinDiff(Date from, Date to, SimpleDateFormat sdf) {
        // Integer division truncates toward zero, so 90 seconds apart gives 1. A "to" earlier than
        // "from" gives a negative count.
        return (int) ((to.getTime() - from.getTime()) / 60000);
    }

    // "smaller" when the first time comes before the second, else "larger"; "" when either is unreadable.
    public static String DateCompare(String first, String second, SimpleDateFormat sdf) {
        try {
            // Equal times give "larger", because before is false for them.
            return sdf.parse(first).before(sdf.parse(second)) ? "smaller" : "larger";
        } catch (ParseException e) {
            return "";
        }
    }

    public static String decodeBase64(String text) {
        // Base64.DEFAULT accepts line breaks, and text that is not valid Base64 throws
        // IllegalArgumentException. The decoded bytes are read as UTF-8.
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    // Text to text: both formats in UTC, so no clock change shifts the time. Unreadable text is kept.
    private static String reformat(String dateTime, String from, String to) {
        // Built per call, so callers on different threads never share a SimpleDateFormat, which is
        // not thread-safe.
        SimpleDateFormat in = new SimpleDateFormat(from);
        SimpleDateFormat out = new SimpleDateFormat(to);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        out.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return out.format(in.parse(dateTime));
        } catch (ParseException e) {
            return dateTime;
        }
    }
}
