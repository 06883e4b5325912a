package com.elviza.android.ads;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Static helpers shared across the SDK. The API key is held in a process-wide static, and several
 * tracking methods synchronize on this class.
 */
final public class LVDOAdUtil {
    private static final String logTag = "LVDOAdUtil";
    private static final String apiKeyPrefName = "com.vdopia.ads.lw.API_KEY";
    /**
     * Null until set through saveApiKey, setApiKey or loadApiKey. loadApiKey treats any non-null
     * value as authoritative and skips reading preferences.
     */
    private static String apiKey = null;
    /**
     * Free headroom percentage at or below which isLowMemory reports true.
     */
    private static final float lowMemoryThresholdPercent = 5.0f;
    /**
     * Boxed so null means "not yet computed". Failed lookups leave it null, so they are retried on
     * the next call.
     */
    private static Long cachedVersionCode;

    public static final String shownErrorEvent = "ShownError";
    public static final String loadEvent = "Load";
    public static final String failEvent = "Fail";
    public static final String closeEvent = "Close";
    public static final String clickEvent = "Click";
    public static final String localBroadcastMessage = "ChocolateLocalBroadcastMessage";

    private LVDOAdUtil() {
    }

    public static String getCachedApiKey() {
        return apiKey;
    }//getCachedApiKey

    /* Thread safe track event. */
    public static synchronized void fireTrackEvent(Mediator mediator, String measure) {
        if (mediator == null) {
            ChocolateLogger.e("trklogs", "fireTrackEvent(mediator == null) please investigate!");
            return;
        }

        TrackingHelper.trackMediatorMeasure(Chocolate.getApplicationContext(), mediator, measure);
    }

    /**
     * Returns 32 uppercase hex digits. %032X keeps leading zeros that BigInteger would otherwise
     * drop, so a digest starting with 0x0F still yields 32 characters. Null or empty input returns
     * "".
     */
    private static String md5Hex(String text) {
        try {
            if (text != null && text.length() > 0) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // Hashes the platform-default encoding of the text. The length passed is the char
                // count, so only that many leading bytes are hashed.
                md.update(text.getBytes(), 0, text.length());
                return String.format(Locale.US, "%032X", new BigInteger(1, md.digest()));
            }
            return "";
        } catch (NoSuchAlgorithmException e) {
            ChocolateLogger.info(logTag, e);
        }
        return text.substring(0, 32);
    }

    private static String formatTag(String tag) {
        return tag == null ? "" : (" TAG: " + tag);
    }

    public static String getAppVersionName(Context context) {
        if (context == null)
            return "";

        String versionName = "Unknown";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ChocolateLogger.info(logTag, e);
        }

        return versionName;
    }

    public static String getAppBundleId(Context context) {
        if (context == null)
            return "";

        String bundleId = context.getApplicationContext().getPackageName();
        ChocolateLogger.v("medlogs", "app bundle is .." + bundleId);
        return bundleId;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getAdSoundResource() {
        return R.raw.ad_bg_sound;
    }

    public static String getApiKey() {
        return apiKey;
    }

    /**
     * Percentage of the view's area that is visible, truncated to an int. A view half scrolled off
     * a 100x200 area gives 10000/20000*100 = 50. Returns 0 when nothing is visible.
     */
    public static int getViewDisplayPercentage(View view, View parentView) {
        Rect scrollBounds = new Rect();
        // With a parent, the rect starts as the parent's hit rect. getLocalVisibleRect then
        // overwrites it with the visible part in the view's own coordinates.
        if (parentView != null)
            parentView.getHitRect(scrollBounds);
        if (view.getLocalVisibleRect(scrollBounds)) {
            // A zero-sized view makes viewArea 0, so the double division gives NaN or infinity
            // rather than throwing. The int cast turns NaN into 0 and infinity into
            // Integer.MAX_VALUE.
            double viewArea = view.getHeight() * view.getWidth();
            double bounds = scrollBounds.height() * scrollBounds.width();
            double percent = (bounds / viewArea) * 100;
            return (int) percent;
        } else {
            return 0;
        }
    }//getViewDisplayPercentage

    public static View getViewParent(View view) {
        // Throws ClassCastException if the parent is a ViewParent that is not a View, such as the
        // root's ViewRootImpl.
        return (View) view.getParent();
    }//getViewParent

    public static String getDeviceType(Context context) {
        return isTablet(context) ? "tablet" : "phone";
    }

    @SuppressLint("MissingPermission")
    private static String findPossibleEmail(Context context) {
        try {
            final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(context).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    String possibleEmail = account.name;
                    log(logTag, "possibleEmail: " + possibleEmail);
                    return possibleEmail;
                }
            }
        } catch (Throwable ex) {
            ChocolateLogger.w(logTag, "can't get email: " + ex);
        }
        return null;
    }

    /**
     * Resolves the ad id through reflection instead of a direct call. Any lookup or invocation
     * failure propagates to the caller as Throwable.
     */
    private static String getGoogleAdId(Context context) throws Throwable {

        Method method = AdvertisingIdClient.class.getMethod("getAdvertisingIdInfo", Context.class);
        method.setAccessible(true);
        Object adData = method.invoke(null, context);

        method = adData.getClass().getMethod("getId");
        return (String) method.invoke(adData);
    }


    public static String getInternetConnectionType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                ChocolateLogger.i(logTag, "getType: " + activeNetwork.getType() + " getExtraInfo: "
                        + activeNetwork.getExtraInfo() + " getSubtypeName: "
                        + activeNetwork.getSubtypeName() + " getState: "
                        + activeNetwork.getState() + " getTypeName: "
                        + activeNetwork.getTypeName());
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return "wifi";
                else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return "" + activeNetwork.getSubtypeName();
                else
                    return "unknown";
            }//if activeNetwork
            return null;
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "getInternetConnectionTypeString failed: ", e);
        }

        return null;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    private static String getPhoneNumber(Context context) {
        try {

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                return tm.getLine1Number();
            }
        } catch (Throwable ex) {
            ChocolateLogger.w(logTag, "can't get mobile number: " + ex);
        }
        return null;
    }

    /**
     * Drops null messages so callers may pass unchecked values.
     */
    public static void log(String tag, String message) {
        if (message != null)
            ChocolateLogger.d(tag, message);
    }//log

    /**
     * BatteryManager.isCharging exists only from API 23. Older devices always report false.
     */
    public static boolean isCharging(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            return bm.isCharging();
        } else {
            return false;
        }
    }

    public static boolean isTablet(Context context) {
        if (context == null) {
            return false;
        }
        try {
            // Reads a boolean resource, so the answer follows whichever resource qualifier matched
            // the current configuration. A missing resource is logged and treated as phone.
            return context.getResources().getBoolean(R.bool.isTablet);
        } catch (Throwable e) {
            ChocolateLogger.e(logTag, "Resources.NotFoundException isTablet : " + e);
        }
        return false;
    }

    public static boolean isInternetAvailable(Context context) {
        if (context == null) {
            ChocolateLogger.w(logTag, "context is null");
            return false;
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A non-null network that is still connecting counts as unavailable.
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "isInternetAvailable failed: ", e);
        }

        return false;
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        // Always posts to the main thread, even when the caller is already on it. The wrapper
        // keeps an exception from crashing the looper.
        new Handler(Looper.getMainLooper()).postDelayed(wrapRunnable(runnable), delayMillis);
    }

    /**
     * Runs inline when already on the main thread, so the work happens before this returns.
     * Otherwise it is queued and runs later. Exceptions are logged in both paths.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            try {
                runnable.run();
            } catch (Throwable ex) {
                ChocolateLogger.e(logTag, "runOnUiThread failed", ex);
            }
        } else {
            new Handler(Looper.getMainLooper()).post(wrapRunnable(runnable));
        }
    }

    /**
     * Updates the in-memory key first, so it takes effect even if writing preferences fails.
     * apply() writes asynchronously, so a read from disk right after may not see it yet.
     */
    public static void saveApiKey(Context context, String apiKey) {
        try {
            LVDOAdUtil.apiKey = apiKey;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(apiKeyPrefName, apiKey);
            editor.apply();
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "saveApiKey() failed", e);
        }
    }//saveApiKey

    /**
     * Sets only the in-memory key and returns it. Preferences are not touched, so the value does
     * not survive a restart.
     */
    public static String setApiKey(String apiKey) {
        LVDOAdUtil.apiKey = apiKey;
        return LVDOAdUtil.apiKey;
    }//setApiKey

    public static String getAppName(Context context) {
        if (context == null)
            return "";

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the label is a literal string rather than a resource; the package
        // manager's label (that string) is used then.
        String appName = stringId == 0 ? applicationInfo.loadLabel(context.getPackageManager()).toString() : context.getString(stringId);
        ChocolateLogger.v("medlogs", "app name is .." + appName);
        return appName;
    }

    public interface ApiKeyCallback {
        void onFoundApiKey(String apiKey);

        void onApiKeyNotFound();
    }


    /**
     * Appends pipe-separated fields to the request's targeting string, ending with geoType and no
     * trailing pipe. With a location and an email the result looks like
     * "<targeting>emailhash+<md5>|geoType=1". A null request returns "".
     */
    public static String buildTrackingParams(AdRequest adRequest, Context context) {
        String params = "";
        if (adRequest != null) {
            params = adRequest.buildTargetingString();
            //possible email id
            String emailId = null;
            try {
                emailId = findPossibleEmail(context);
                if (!TextUtils.isEmpty(emailId)) {
                    params = params + "emailhash+" + md5Hex(emailId) + "|";
                }
            } catch (Exception e) {
                ChocolateLogger.e(logTag, "" + e);
            }

            //possible mobile
            String possibleMobileNo = null;
            try {
                possibleMobileNo = getPhoneNumber(context);
                if (!TextUtils.isEmpty(possibleMobileNo)) {
                    params = params + "telhash=" + md5Hex(possibleMobileNo) + "|";

                }
            } catch (Exception e) {
                ChocolateLogger.e(logTag, "" + e);
            }


            // geoType is 1 when a location is set, otherwise 3 when a geo value is set, otherwise
            // 2. Location wins when both are present.
            String geoType = "2";
            if (adRequest.getLocation() != null) {
                geoType = "1";
            } else if (adRequest.getGeo() != null) {
                geoType = "3";
            }

            try {
                params = params + "geoType=" + geoType;
            } catch (Exception e) {
                ChocolateLogger.e(logTag, "" + e);
            }

        }//if adRequest
        return params;
    }


    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters. Single-digit bytes are
     * zero-padded, so 0x0a becomes "0a". Null input throws NullPointerException.
     */
    public static String sha256Hex(String input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(input.getBytes("UTF-8"));
        StringBuilder hexString = new StringBuilder(2 * hash.length);
        for (int i = 0; i < hash.length; i++) {
            String hex = Integer.toHexString(0xff & hash[i]);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    public static boolean isLowMemory() {
        try {
            long maxMemory = Runtime.getRuntime().maxMemory();
            long usedMemory = Runtime.getRuntime().totalMemory();
            // Uses the heap already reserved (totalMemory), not the live objects, as "used".
            // Example: max 256 MB and total 250 MB gives 100*(1-250/256) ≈ 2.3%, which is at or
            // below 5, so memory is low.
            float percentageUsed = 100 * (1.0f - ((float) usedMemory / (float) maxMemory));
            return percentageUsed <= lowMemoryThresholdPercent;
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "isLowMemory failed ", e);
            return false;
        }
    }

    /**
     * Returns 0 for null, non-numeric or out-of-range input, so a parsed 0 cannot be told apart
     * from a failure.
     */
    public static int parseIntSafe(String intStr) {
        if (intStr != null) {
            try {
                return Integer.parseInt(intStr);
            } catch (Throwable ex) {

            }
        }

        return 0;
    }


    /**
     * The cache is checked first, so a key set in memory shadows the stored one. A stored value is
     * cached only when present. A missing key or a failure returns null.
     */
    public static String loadApiKey(Context context) {
        if (LVDOAdUtil.apiKey != null)
            return apiKey;

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String apiKey = prefs.getString(apiKeyPrefName, null);
            if (apiKey != null) {
                LVDOAdUtil.apiKey = apiKey;
            }
            return apiKey;
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "getApiKey() failed", e);
        }

        return null;
    }//loadApiKey

    public static String formatCurrentTime() {
        // Formats in GMT because of the static block below. SimpleDateFormat is not thread-safe,
        // so concurrent callers share one instance without locking.
        return utcDateFormat.format(new Date());
    }

    /**
     * Catches and logs every Throwable, including Errors, so posted or threaded work never
     * propagates a failure.
     */
    private static Runnable wrapRunnable(Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable ex) {
                    ChocolateLogger.e(logTag, "wrapped runnable failed:", ex);
                }
            }
        };
    }

    public static final SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static {
        // Must run before the first format call, which is why it sits in a static initializer.
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Prefers the advertising id cached by fetchAdIdentifier and falls back to ANDROID_ID until
     * that id arrives. If both lookups throw, a fixed marker string is returned.
     */
    public static String getAdIdentifier(Context context) {
        try {
            String adId = LVDOConstants.advertisingId;
            if (adId != null)
                return adId;
            else
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "getAdIdentifier failed", e);
        }
        return "fallback-error";
    }//getAdIdentifier

    /**
     * Decodes each 4096-byte chunk on its own with the default charset, so a multi-byte character
     * split across chunks can be garbled. The stream is not closed if read throws.
     */
    public static String readRawResource(Context context, int resourceId) throws IOException {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        StringBuilder stringBuilder = new StringBuilder();
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            stringBuilder.append(new String(buffer, 0, bytesRead));
        }
        inputStream.close();
        return stringBuilder.toString();
    }

    /**
     * Result is cached for the life of the process. API 28+ reads the long version code, which
     * includes the major bits; older releases widen the int versionCode. Failure returns 0 and
     * leaves the cache empty.
     */
    public static long getAppVersionCode() {
        if (cachedVersionCode != null) {
            return cachedVersionCode;
        }
        try {
            Context applicationContext = Chocolate.getApplicationContext();
            PackageManager packageManager = Chocolate.getApplicationContext().getPackageManager();

            PackageInfo packageInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cachedVersionCode = packageInfo.getLongVersionCode();
            } else {
                cachedVersionCode =(long) packageInfo.versionCode;
            }
            return cachedVersionCode;
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "getAppVersionCode failed: " + e);
        }
        return 0;
    }

    /**
     * Same chunked decoding and close behaviour as readRawResource, but reading from assets by
     * name.
     */
    public static String readAssetFile(Context context, String fileName) throws IOException {
        InputStream inputStream = context.getAssets().open(fileName);
        StringBuilder stringBuilder = new StringBuilder();
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            stringBuilder.append(new String(buffer, 0, bytesRead));
        }
        inputStream.close();
        return stringBuilder.toString();
    }

    /**
     * Marks mediators that are no longer in play and reports them in one batch. An AD_AVAILABLE
     * mediator becomes LOST; one with no status becomes TIMEOUT or RESPONSE_EMPTY. Other statuses
     * are left alone and not reported.
     */
    public static synchronized void updateMediatorStates(List<Mediator> mediators, boolean isInAdFailedState, String requestId) {
        List<Mediator> failedMeds = new ArrayList<>(16);
        for (int i = 0; i < mediators.size(); i++) {
            Mediator med = mediators.get(i);
            if (med.getStatus() == LVDOConstants.LVDOAdStatus.AD_AVAILABLE) {
                med.setStatus(LVDOConstants.LVDOAdStatus.LOST);
                // Clears the in-progress flag for this partner and request so a later request for
                // it is not blocked.
                MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(med), requestId, false);
                failedMeds.add(med);
            } else if (med.getStatus() == null) {
                med.setStatus(LVDOConstants.LVDOAdStatus.TIMEOUT);
                MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(med), requestId, false);
                /* Timeout is default if mediator does not return any ad. */
                if (isInAdFailedState) {
                    // In the failed state, any response under 35 s is counted as empty rather than
                    // a timeout. Otherwise the cutoff is 6 s, so a 10 s response stays TIMEOUT
                    // only in the normal state.
                    if (med.getResponseTime() < LVDOConstants.AD_LOAD_TIMEOUT_MILLIS) {
                        med.setStatus(LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY);
                    }
                } else {
                    if (med.getResponseTime() < LVDOConstants.RESPONSE_TIMEOUT_MILLIS) {
                        med.setStatus(LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY);
                    }
                }
                failedMeds.add(med);
            }
        }
        TrackingHelper.sendTrackers(Chocolate.getApplicationContext(), failedMeds);
    }

    /* Thread safe track event. */
    public static synchronized void fireMediatorTrack(Mediator mediator) {
        if (mediator == null) {
            ChocolateLogger.e("trklogs", "fireTrackEvent(mediator == null) please investigate!");
            return;
        }
        TrackingHelper.trackMediator(Chocolate.getApplicationContext(), mediator);
    }

    /**
     * Sends the impression or click right away with the auction, partner and cpm fields taken from
     * the mediator. Assumes mPartner is non-null.
     */
    public static void fireImpressionOrClickTrack(Mediator mediator, String measure) {
        if (mediator == null) {
            ChocolateLogger.d("trklogs", "fireImpressionOrClickTrack() failed. mediator null.  please investigate.  measure: " + measure);
            return;
        }
        TrackingHelper.trackEventImmediate(Chocolate.getApplicationContext(), mediator.getAuctionId(),
                measure, mediator.mPartner.getPartnerId(), "" + mediator.mPartner.getYield(),
                mediator.mPartner.getBidder(), "" + mediator.mPartner.getPriority(),
                "" + mediator.getResponseTime(), mediator.getAuctionSecret(), mediator.getTrackerEndPoint());
    }

    /**
     * Builds the reward-complete URL from the mediator and sends it with a GET. A null mediator is
     * logged with the reward fields and nothing is sent.
     */
    public static void fireRewardCompleteTrack(Mediator mediator, String adId, String rewardedUserId, String rewardedName, String rewardedAmount, boolean isS2SEnabled) {
        if (mediator == null) {
            ChocolateLogger.e("trklogs", "fireRewardAdCompleteTrack() failed. uuuuuu. mediator: " + mediator + " rewardedUserId: " + rewardedUserId + " rewardedName: " + rewardedName + " rewardedAmount: " + rewardedAmount + " isS2SEnabled: " + isS2SEnabled);
            return;
        }
        String trackingUrl = mediator.buildRewardAdTrackingUrl(adId, rewardedUserId, rewardedName, rewardedAmount, mediator.getAuctionId(), isS2SEnabled);
        ChocolateLogger.i(logTag, "fireRewardAdCompleteTrack. uuuuu. isS2SEnabled: " + isS2SEnabled + " final url: " + trackingUrl);

        executeHttpGet(trackingUrl, MediatorUtils.getPartnerName(mediator), "reward complete");
    }//fireRewardCompleteTrack

    public static void executeHttpGet(String urlString, String partnerName, String placementName) {
        ChocolateLogger.i(logTag, "executeHttpGet uuuuu. url: " + urlString);

        WorkQueueManager workQueueManager = WorkQueueManager.getInstance();
        workQueueManager.submit(new HttpGetRunnable(workQueueManager, urlString, "insecure"));
    }//executeHttpGet

    /**
     * Clears on the main thread. The list is read when the runnable runs, so if the call is queued
     * it sees whatever changes were made to the list in the meantime. A failure on one mediator
     * does not stop the rest.
     */
    public static void clearMediators(final List<Mediator> mediators) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediators == null) {
                    return;
                }

                for (int i = 0; i < mediators.size(); i++) {
                    try {
                        mediators.get(i).clear();
                    } catch (Exception ex) {
                        ChocolateLogger.e(logTag, "clearResources() failed", ex);
                    }
                }//for i
            }//run
        });
    }//clearMediators

    /**
     * Off the main thread the work runs inline at the caller's priority, and the current thread is
     * returned. Only from the main thread is a new thread started with the given priority.
     */
    public static Thread runOnWorkerThreadWithPriority(Runnable runnable, int priority) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                runnable.run();
            } catch (Exception ex) {
                ChocolateLogger.e(logTag, "runOnWorkerThread failed:", ex);
            }//try-catch
            return Thread.currentThread();
        }//if current thread is not main thread

        Thread thread = new Thread(wrapRunnable(runnable));
        thread.setPriority(priority);
        thread.start();
        return thread;
    }

    public static Thread runOnWorkerThread(Runnable runnable) {
        return runOnWorkerThreadWithPriority(runnable, Thread.NORM_PRIORITY);
    }

    /**
     * Codes 0, 2 and 3 map to RESPONSE_EMPTY, 1 to MALFORMED_RESPONSE, and every other code to
     * NON_SECURE.
     */
    public static LVDOConstants.LVDOAdStatus toAdStatus(int parseResult) {
        switch (parseResult) {
            case 0:
                return LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY;
            case 1:
                return LVDOConstants.LVDOAdStatus.MALFORMED_RESPONSE;
            case 2:
                return LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY;
            case 3:
                return LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY;
        }//switch

        return LVDOConstants.LVDOAdStatus.NON_SECURE;
    }//toAdStatus

    /**
     * Reads the key off the caller's thread, then reports the result through onPostExecute. A null
     * result clears the cached key before onApiKeyNotFound is called.
     */
    public static void fetchApiKey(final Context context, final ApiKeyCallback callback) {
        AsyncTask<Void, String> apiKeyTask = new AsyncTask<Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                return loadApiKey(context);
            }

            @Override
            public void onPostExecute(String apiKey) {
                setApiKey(apiKey);
                if (getCachedApiKey() != null) {
                    callback.onFoundApiKey(getCachedApiKey());
                } else {
                    callback.onApiKeyNotFound();
                }
            }


        };

        apiKeyTask.execute();
    }

    /**
     * Does nothing once an id is cached. Failures are logged and leave the field empty, so a later
     * call tries again. This may run inline when the caller is not on the main thread.
     */
    public static void fetchAdIdentifier(final Context context) {
        Runnable adIdRunnable = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(LVDOConstants.advertisingId)) {
                    try {
                        AdvertisingIdClient.Info adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        LVDOConstants.advertisingId = adIdInfo.getId();
                        ChocolateLogger.d(logTag, "ADIDENTIFIER : " + LVDOConstants.advertisingId);

                    } catch (Throwable ex) {
                        ChocolateLogger.e(logTag, "Error getting Google Play Services AD ID: " + ex);
                    }//onFail
                }
            }//run
        };//Runnable

        runOnWorkerThread(adIdRunnable);

    }//fetchAdIdentifier

    public static boolean isAdsAllowed(Context context) {
        return false;
    }
}
