/*
 * Holds the shared keys, endpoints, timeouts and enums that the ad classes read: string keys for
 * extras and settings, URLs built from one domain, numeric limits in milliseconds, and three enums
 * for status reporting and partner naming. Every member is static, and advertisingId and testMode
 * are the only mutable fields, so a write to either changes the value every other reader in the
 * process sees.
 */
package com.elviza.android.ads;

public class LVDOConstants {

    public static final String EXTRA_VAST_DATA = "extra_vast_data";

    public static final String EXTRA_CHOCOLATE_AD_REQUEST = "extra_chocolate_ad_request";

    public static final String EXTRA_CHOCOLATE_AD_PLACEMENT = "extra_chocolate_ad_placement";

    public static final String EXTRA_IS_VPAID="extra_is_vpaid";

    public static final String CHOCOLATE_BROADCAST_ACTION = "com.vdopia.ads.lw.CHOCOLATE_BROADCAST";

    public static final String ENDPOINTS_DOMAIN = "ads.example";

    public static final String DEVICE_TYPE = "devicetype";

    /**
     * Starts as null and is not final, so readers must allow for null until some code stores an
     * id; as a plain static field, a write from one thread has no visibility guarantee for other
     * threads.
     */
    public static String advertisingId = null;

    /**
     * Ten seconds, given in milliseconds like the other timeout constants.
     */
    public static final int HTTP_CONNECT_TIMEOUT_MILLIS = 10000;

    /**
     * Defaults to false; being a mutable static, it applies process-wide rather than per ad.
     */
    public static boolean testMode = false;

    /**
     * Pairs each reporting status with a short name and a numeric code, both held as strings.
     * Codes are not unique: AD_EXPIRE_EVENT, VIEW_IMPRESSION, CLICK_IMPRESSION and
     * FAILED_TO_INITIALIZE all use "0", so a lookup by code alone cannot tell them apart, while
     * every name is distinct.
     */
    public enum LVDOAdStatus {
        RECYCLED("recycled", "1005"),
        WON("ssp_win", "1001"), // Partner win.
        LOST("ssp_lost", "1002"),
        AD_AVAILABLE("si", "1012"), // Ad available
        RESPONSE_EMPTY("ui", "3004"), // Ad Not available
        MALFORMED_RESPONSE("resp_err", "3006"), // Malformed response from the ad server
        TIMEOUT("timeout", "3011"), // Timeout
        CONCURRENT_REJECT("concurrent_reject", "3015"), // Too many concurrent requests.
        BLKED_AD_CONTROL("blked_ad_control", "3040"), // Blocked by ad control.
        BLKED_CAP("blked_cap", "3041"), // Blocked due to Cap.
        BLKED_PACING("blked_pacing", "3042"), // Blocked due to pacing.
        AD_AVAILABLE_AFTER_AUCTION("si_to", "1013"), // Ad available after the auction.
        AD_NOT_AVAILABLE_AFTER_AUCTION("ui_to", "3005"), // Ad not available after the auction.
        NON_SECURE("non_secure_response", "3024"), // Non-https response.
        AD_EXPIRE_EVENT("attempt_to_start_expired_ad", "0"), // Attempting to show Expired Ad.
        VIEW_IMPRESSION("vi", "0"), // View Impression event
        CLICK_IMPRESSION("cl", "0"), // Click Impression event
        FAILED_TO_INITIALIZE("fti", "0"); // Initialisation failed.

        /**
         * Set only by the constructor; they are not declared final, but nothing shown reassigns
         * them.
         */
        private String statusName;
        private String statusCode;

        LVDOAdStatus(String statusName, String statusCode) {
            this.statusName = statusName;
            this.statusCode = statusCode;
        }

        /**
         * @return The status code. E.g. - {@link #WON} will return "1001".
         */
        public String getStatusCode() {
            return statusCode;
        }

        /**
         * @return The status name. E.g. - {@link #RECYCLED} will return "recycled".
         */
        public String getStatusName() {
            return statusName;
        }
    }

    /**
     * Gives each partner a readable label that toString returns, so logging or concatenating
     * CHOCOLATE yields "Chocolate Platform Adapter Only". It has the same constant names as
     * PARTNER, but PREBID and PANGLE sit in swapped order, so pair the two enums by name() rather
     * than by ordinal().
     */
    public enum PARTNERS_DESCRIPTION {
        ALL("All Adapters Plus Yield Optimization"),
        CHOCOLATE("Chocolate Platform Adapter Only"),
        AMAZON("Amazon Ads Adapter Only"),
        CRITEO("Criteo Adapter Only"),
        MOPUB("MoPub Adapter Only"),
        NIMBUS("Nimbus Adapter Only"),
        PREBID("Prebid Adapter Only"),
        PANGLE("Pangle Adapter Only"),
        VUNGLE("Vungle Adapter Only"),
        ADCOLONY("AdColony Adapter Only"),
        FACEBOOK("Facebook Adapter Only"),
        GOOGLEADMOB("Google Admob Adapter Only"),
        YAHOO("Yahoo Adapter Only"),
        UNITY("Unity Adapter Only"),
        TAPJOY("Tapjoy Adapter Only"),
        APPLOVIN("AppLovin Adapter Only"),
        APPLOVINMAX("AppLovinMAX Adapter Only"),
        TAM("TAM Adapter Only"),
        HYPRMX("HyprMX Adapter Only"),
        GOOGLE("Google Adapter Only");

        private final String description;

        PARTNERS_DESCRIPTION(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Maps each partner to the key string that toString returns, e.g. CHOCOLATE gives "chocolate";
     * ALL is the one entry whose key is uppercase.
     */
    public enum PARTNER {
        ALL("ALL"),
        CHOCOLATE("chocolate"),
        AMAZON("amazon"),
        CRITEO("criteo"),
        MOPUB("mopub"),
        NIMBUS("nimbus"),
        PANGLE("pangle"),
        PREBID("prebid"),
        VUNGLE("vungle"),
        ADCOLONY("adcolony"),
        FACEBOOK("facebook"),
        GOOGLEADMOB("googleadmob"),
        YAHOO("yahoo"),
        UNITY("unity"),
        TAPJOY("tapjoy"),
        APPLOVIN("applovin"),
        APPLOVINMAX("applovinmax"),
        TAM("tam"),
        HYPRMX("hyprmx"),
        GOOGLE("google");

        private final String partnerName;

        PARTNER(String description) {
            this.partnerName = description;
        }

        @Override
        public String toString() {
            return partnerName;
        }
    }

    public static final String HTTPS_PREFIX = "https://";

    public static final String INIT_CONFIG_PATH = "/adserver/ssp/getinitconfig/";

    public static final String CONFIG_PATH = "/adserver/ssp/getconfig";

    /**
     * These URLs are compile-time constants built by concatenation, so the compiler inlines their
     * final text into every class that reads them; after changing HTTPS_PREFIX or
     * ENDPOINTS_DOMAIN, those classes must be recompiled as well.
     */
    public static final String INIT_CONFIG_URL = HTTPS_PREFIX + ENDPOINTS_DOMAIN + "/adrerver/ssp/getinitconfig/";

    public static final String CONFIG_URL = HTTPS_PREFIX + ENDPOINTS_DOMAIN + "/adrerver/ssp/getconfig";

    public static final String TRACKING_URL = HTTPS_PREFIX + ENDPOINTS_DOMAIN + "/trk";

    public static final String SDK_VERSION = "4.6.4";

    public static final String URL_EXTRA = "extra_url";

    public static final String APP_SITE_DETAIL = "AppSiteDetail";

    public static final String APP_STORE_URL = "AppStoreUrl";

    public static final String REQUESTER = "Requester";

    public static final String APP_DOMAIN = "AppDomain";

    public static final String APP_NAME = "AppName";

    public static final String CATEGORY = "Category";

    public static final String PUBLISHER_DOMAIN = "PublisherDomain";

    public static final String IAB_US_PRIVACY_STRING = "IABUSPrivacy_String";

    public static final String COUNTRY_CODE = "CountryCode";

    public static final String STATE_CODE = "StateCode";

    public static final String NO_FILL_CODE_PATTERN = "1NNN";

    public static final String ERROR_CODE_PATTERN = "1---";

    public static final String CHOCOLATE_PLATFORM_NAME = "Chocolateplatform";

    public static final String OMSDK_SCRIPT_PATH = "om/omsdk_v1.js";

    public static final String VPAID_PLAYER_PATH = "file:android_asset/vpaid_player.html";

    public static final String TEST_LOGS_DIR = "testlogs";

    public static final String MEDIATION_LOGS_DIR = "medlogs";

    public static final String TRACKING_LOGS_DIR = "trklogs";

    /**
     * Two seconds, in milliseconds.
     */
    public static final long RETRY_DELAY_MILLIS = 2000L;

    public static final int MAX_RETRY_COUNT = 5;

    public static final String PREFETCH_PREROLL_KEY = "prefetch_preroll";

    public static final String EXTRA_AD_REWARD = "extra_ad_reward";

    public static final int SDK_FLAVOR_CODE = 777;

    /**
     * Six seconds, shorter than the ten-second connect timeout; AD_LOAD_TIMEOUT_MILLIS below
     * allows 35 seconds.
     */
    public static final int RESPONSE_TIMEOUT_MILLIS = 6000;

    public static final int AD_LOAD_TIMEOUT_MILLIS = 35000;

}
