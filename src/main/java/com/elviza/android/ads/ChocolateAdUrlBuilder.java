/*
 * Builds VAST request URLs in two stages by filling bracketed [vdo_...] placeholders. buildUrl
 * appends a fixed query template to the caller's URL, collects ad, request and device values into
 * a map keyed by the placeholders, substitutes them, then appends fixed trailing parameters.
 * finishUrl later fills timestamp and "na" defaults into the resulting string and signs it with an
 * MD5 of its query part. Both stages share addCommonParams, and a placeholder that receives no
 * value stays in the URL as literal text.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

final class ChocolateAdUrlBuilder {

    private static final String TAG = "ChocolateAdUrlBuilder";
    /**
     * Keys are regular expressions with escaped brackets because substituteParams hands them to
     * replaceAll; "\\[vdo_ak\\]" matches the literal text [vdo_ak].
     */
    private static final String KEY_AK = "\\[vdo_ak\\]";
    private static final String KEY_OUTPUT = "\\[vdo_output\\]";
    private static final String KEY_CI = "\\[vdo_ci\\]";
    private static final String KEY_AI = "\\[vdo_ai\\]";
    private static final String KEY_DI = "\\[vdo_di\\]";
    private static final String KEY_TS = "\\[vdo_ts\\]";
    private static final String KEY_DU = "\\[vdo_du\\]";
    private static final String KEY_SIGN = "\\[vdo_sign\\]";
    private static final String KEY_REQUESTER = "\\[vdo_requester\\]";
    private static final String KEY_DIF = "\\[vdo_dif\\]";
    private static final String KEY_UA = "\\[vdo_ua\\]";
    private static final String KEY_CB = "\\[vdo_cb\\]";
    private static final String KEY_TYPE = "\\[vdo_type\\]";
    private static final String KEY_APP_DOMAIN = "\\[vdo_appDomain\\]";
    private static final String KEY_APP_BUNDLE = "\\[vdo_appBundle\\]";
    private static final String KEY_APP_NAME = "\\[vdo_appName\\]";
    /**
     * Both spellings of the store URL placeholder receive the same value in addRequestParams.
     */
    private static final String KEY_APP_STORE_URL_UPPER = "\\[vdo_appStoreURL\\]";
    private static final String KEY_APP_STORE_URL = "\\[vdo_appStoreUrl\\]";
    private static final String KEY_CATEGORY = "\\[vdo_Category\\]";
    private static final String KEY_DNT = "\\[vdo_dnt\\]";
    private static final String KEY_POS = "\\[vdo_pos\\]";
    private static final String KEY_LINEARITY = "\\[vdo_linearity\\]";
    private static final String KEY_CALLER = "\\[vdo_caller\\]";
    private static final String KEY_AD_FORMAT = "\\[vdo_adFormat\\]";
    private static final String KEY_FULLSCREEN ="\\[vdo_fullscreen\\]";
    private static final String KEY_CONTAINER ="\\[vdo_container\\]";
    private static final String KEY_TARGET_PARAMS ="\\[vdo_target_params\\]";
    private static final String KEY_VERSION ="\\[vdo_version\\]";
    private static final String KEY_SHOW_CLOSE ="\\[vdo_showClose\\]";
    private static final String KEY_SLEEP_AFTER ="\\[vdo_sleepAfter\\]";
    private static final String KEY_AD_SIZE ="\\[vdo_adSize\\]";
    private static final String KEY_PUBLISHER_DOMAIN ="\\[vdo_publisherdomain\\]";
    private static final String KEY_DEVICE_MODEL ="\\[vdo_devicemodel\\]";
    private static final String KEY_DEVICE_TYPE ="\\[vdo_devicetype\\]";
    private static final String KEY_DEVICE_OS ="\\[vdo_deviceos\\]";
    private static final String KEY_DEVICE_OS_VERSION ="\\[vdo_deviceosv\\]";

    /**
     * These sizes serve both as the case labels of isFixedSize and as the values sent.
     */
    private static final String SIZE_TABLET = "768x1024";
    private static final String SIZE_PHONE = "320x480";

    /**
     * Appended to every base URL; placeholders not listed here, such as [vdo_ak] or [vdo_sign],
     * are only filled if the caller's URL already contains them.
     */
    private static final String TEMPLATE_PARAMS = "&requester=[vdo_requester]&dif=[vdo_dif]&ua=[vdo_ua]&cb=[vdo_cb]&type=[vdo_type]&appDomain=[vdo_appDomain]&appBundle=[vdo_appBundle]&appName=[vdo_appName]&appStoreUrl=[vdo_appStoreUrl]&category=[vdo_Category]&dnt=[vdo_dnt]&pos=[vdo_pos]&linearity=[vdo_linearity]&publisherdomain=[vdo_publisherdomain]&devicetype=[vdo_devicetype]&devicemodel=[vdo_devicemodel]&deviceos=[vdo_deviceos]&deviceosv=[vdo_deviceosv]";

    private static final String SDK_VERSION = "4.6.4";

    private static final String VAST = "vast";

    private static final String SDK_VAST = "sdkvast";
    private static final String DPID_VALUE = "dpid";
    private static final String APP_VALUE = "app";
    private static final String FLAG_TRUE = "1";
    private static final String CHARSET_UTF8 = "UTF-8";
    private static final String NOT_AVAILABLE = "na";
    private static final String LOG_UNSUPPORTED_ENCODING = "UnsupportedEncodingException:";
    private static final String MP_SDK = "mpsdk";
    private static final String CONTAINER_ANDROID_WEB = "androidWebNot";


    private ChocolateAdUrlBuilder() {
    }

    /**
     * Placeholders are substituted before the trailing parameters are appended, so the appended
     * text is never scanned for placeholders.
     */
    public static String buildUrl(Context context, String apiKey, AdRequest request, AdSize adSize, String url) {

        String paramTemplate = url + TEMPLATE_PARAMS;
        String trackingParams;
        // With no request, or with COPPA enabled, no tracking parameters are built and the target
        // parameters go out empty.
        if (request != null && !request.isCOPPAEnabled()) {
            trackingParams = LVDOAdUtil.buildTrackingParams(request, context);
        } else {
            trackingParams = "";
        }
        Map<String, String> params = buildAdParams(apiKey, context, trackingParams != null ? trackingParams : "", adSize);
        String adUrl = substituteParams(paramTemplate, addRequestParams(context, params, request));
        // us_privacy is inserted as is, without URL encoding.
        return adUrl + "&apiFramework=2&channelType="+ "app"+"&displaymanager=chocolate"+"&displaymanagerver="+ SDK_VERSION+"&us_privacy="+ ChocolateInternal.uspPrivacyString;
    }

    /**
     * Hashes the text between the first '?' and "&t=" plus a fixed suffix, then replaces the first
     * [vdo_sign]. For "h?a=1&b=2&t=5&s=[vdo_sign]" the hashed input starts with "a=1&b=2", and the
     * 16-byte MD5 becomes 32 hex characters.
     */
    private static String signUrl(String str) {

        // Start of code to sign string.
        String signature = "";
        // Without a '?', indexOf gives -1, so signStart is 0 and hashing starts at the beginning
        // of the string.
        int signStart = str.indexOf('?') + 1;
        int signEnd = str.indexOf("&t=");
        // Without "&t=" after signStart, the signature stays empty and [vdo_sign] is replaced with
        // nothing.
        if ((signStart >= 0 && signStart < str.length()) && (signEnd > signStart && signEnd < str.length())) {
            String substr = str.substring(signStart, signEnd) + "test string to check logging";
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] digest = md5.digest(substr.getBytes());
                signature = toHex(digest);
                LVDOAdUtil.log(TAG, "substr:" + substr + ". md5:" + signature + ". str:" + str);
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "Exception while creating digest : " + e);
            }
        }


        // End of code to sign string

        LVDOAdUtil.log(TAG, str + " converted to " + str.replaceFirst(KEY_SIGN, signature));

        return str.replaceFirst(KEY_SIGN, signature);
    }

    private static Map<String, String> buildAdParams(String apiKey, Context context, String urlParams, AdSize adSize) {
        Map<String, String> params = new HashMap<>();
        params.put(KEY_AK, apiKey);
        params.put(KEY_OUTPUT, VAST);
        params.put(KEY_SLEEP_AFTER, "0");
        params.put(KEY_AD_FORMAT, "preappvideo");
        params.put(KEY_VERSION, SDK_VERSION);
        params.put(KEY_CONTAINER, CONTAINER_ANDROID_WEB);

        // Either fixed size turns on fullscreen, and the size sent then depends only on tablet
        // detection: asking for 320x480 on a tablet sends 768x1024.
        if (isFixedSize(adSize)) {
            params.put(KEY_FULLSCREEN, FLAG_TRUE);
            boolean isTabletLoading = LVDOAdUtil.isTablet(context);
            ChocolateLogger.d(TAG, "Tablet Loading : " + isTabletLoading);
            if (isTabletLoading) {
                params.put(KEY_AD_SIZE, SIZE_TABLET);
            } else {
                params.put(KEY_AD_SIZE, SIZE_PHONE);
            }
        } else {
            params.put(KEY_FULLSCREEN, "0");
            // Any other size is sent as its toString with fullscreen off.
            params.put(KEY_AD_SIZE, adSize.toString());
        }
        params.put(KEY_SHOW_CLOSE, FLAG_TRUE);

        try {
            // "{}" is treated as no target parameters and becomes an empty string.
            if (!"{}".equals(urlParams)) {
                params.put(KEY_TARGET_PARAMS, URLEncoder.encode(urlParams, CHARSET_UTF8));
            } else {
                params.put(KEY_TARGET_PARAMS, URLEncoder.encode("", CHARSET_UTF8));
            }
        } catch (UnsupportedEncodingException e) {
            ChocolateLogger.e(TAG, LOG_UNSUPPORTED_ENCODING + e);
        }

        return addCommonParams(context, params);
    }

    /**
     * Defaults are substituted before signing, so the hash covers the filled-in values; a null URL
     * gives null.
     */
    public static String finishUrl(String url, Context context) {
        if (url != null) {
            String withDefaultParams = substituteParams(url, buildDefaultParams(context));
            return signUrl(withDefaultParams);
        } else {
            return null;
        }
    }

    private static boolean isFixedSize(AdSize adSize) {
        String sz = adSize.toString();
        switch (sz) {
            case SIZE_PHONE:
            case SIZE_TABLET:
                return true;
            default:
                return false;
        }
    }

    private static Map<String, String> buildDefaultParams(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put(KEY_DU, NOT_AVAILABLE);
        params.put(KEY_CI, NOT_AVAILABLE);
        params.put(KEY_AI, NOT_AVAILABLE);
        // Whole seconds since the epoch, e.g. 5,250 ms becomes "5".
        params.put(KEY_TS, Long.toString(System.currentTimeMillis() / 1000));
        return addCommonParams(context, params);
    }

    /**
     * Without a request, the request-specific keys are absent and their placeholders stay literal.
     * An exception in the first block skips the remaining puts of that block only; the user-agent
     * and device blocks run independently.
     */
    private static Map<String, String> addRequestParams(Context context, Map<String, String> params, AdRequest request) {
        try {
            if (request != null) {
                params.put(KEY_REQUESTER, urlEncode(request.getRequester()));
                params.put(KEY_APP_DOMAIN, urlEncode(request.getAppDomain()));
                params.put(KEY_APP_BUNDLE, urlEncode(request.getAppBundle()));
                params.put(KEY_APP_NAME, urlEncode(request.getAppName()));
                params.put(KEY_APP_STORE_URL_UPPER, urlEncode(request.getAppStoreUrl()));
                params.put(KEY_APP_STORE_URL, urlEncode(request.getAppStoreUrl()));
                params.put(KEY_CATEGORY, urlEncode(request.getCategory()));
                params.put(KEY_PUBLISHER_DOMAIN, urlEncode(request.getPublisherDomain()));
                params.put(KEY_POS,"0");
            }
            params.put(KEY_DIF, DPID_VALUE);
            params.put(KEY_CB, Long.toString(System.currentTimeMillis() / 1000));
            params.put(KEY_LINEARITY, "1");
            params.put(KEY_DEVICE_OS, "android");
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "Exception : " + e);
        }
        if (request != null) {
            try {
                // Encoded directly rather than through urlEncode, so any failure here leaves
                // [vdo_ua] unfilled instead of "na".
                params.put(KEY_UA, URLEncoder.encode(request.getUserAgent(), CHARSET_UTF8));
            } catch (Exception e) {
                ChocolateLogger.e(TAG, LOG_UNSUPPORTED_ENCODING + e);
            }
        }
        try {
            params.put(KEY_DEVICE_MODEL, URLEncoder.encode(Build.MODEL,CHARSET_UTF8));
            params.put(KEY_DEVICE_OS_VERSION, URLEncoder.encode(Build.VERSION.RELEASE,CHARSET_UTF8));
            params.put(KEY_DEVICE_TYPE, LVDOAdUtil.getDeviceType(context));
        } catch (Exception e) {
            ChocolateLogger.e(TAG, LOG_UNSUPPORTED_ENCODING + e);
        }

        return params;
    }

    /**
     * Each key replaces every match in the current result, in the map's iteration order. Values
     * act as replaceAll replacement strings, where '$' and '\' are special; URL encoding turns
     * both into percent escapes.
     */
    private static String substituteParams(String tpl, Map<String, String> params) {

        String result = tpl;
        for (String var : params.keySet()) {
            LVDOAdUtil.log(TAG, "Replacing Variables " + var + " to " + params.get(var));
            result = result.replaceAll(var, params.get(var));
        }
        LVDOAdUtil.log("Examplecorp Replacing", tpl + " converted to " + result);
        return result;
    }

    /**
     * Shared by both stages, so [vdo_dnt] and [vdo_di] get a value whichever stage reaches them
     * first: dnt is "1" in test mode and "0" otherwise.
     */
    private static Map<String, String> addCommonParams(Context context, Map<String, String> params) {
        if (LVDOConstants.testMode) {
            params.put(KEY_DNT, "1");
        } else {
            params.put(KEY_DNT, "0");
        }
        params.put(KEY_DI, LVDOAdUtil.getAdIdentifier(context));

        return params;
    }

    /**
     * Each byte becomes two lowercase hex digits after masking to 0..255: -1 gives "ff", 10 gives
     * "0a".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            int ib = b & 0xFF;
            if (ib < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(ib));
        }
        return sb.toString();
    }

    /**
     * Null input or an encoding failure both yield "na".
     */
    private static String urlEncode(String str) {
        if (str != null) {
            try {
                str = URLEncoder.encode(str, CHARSET_UTF8);
            } catch (java.io.UnsupportedEncodingException e) {
                ChocolateLogger.e(TAG, LOG_UNSUPPORTED_ENCODING + e);
                return NOT_AVAILABLE;
            }
        } else {
            return NOT_AVAILABLE;
        }
        return str;
    }

}
