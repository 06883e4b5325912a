/*
 * Carries the values set for one ad request and serializes only those. The app-wide values and the
 * custom targeting are read from ChocolateInternal each time a getter is called, so they reflect
 * the current process even after the request has crossed an Intent. buildTargetingString joins
 * age, gender and custom targeting into one pipe-terminated string.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.location.Location;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * What the SDK knows about one ad request. It travels in an Intent, so it is Serializable. The
 * app-site values are the ones the init config sent; the custom targeting is the app's custom
 * segment properties.
 */
public class AdRequest implements Serializable {
    /**
     * Taken from the context at construction, so it survives serialization.
     */
    private final String appBundle;
    private String age;
    private String gender;
    /**
     * Null or empty means every partner matches.
     */
    private List<LVDOConstants.PARTNER> partnerNames;
    private String geo;
    /**
     * Transient, so it is null after the request comes back out of an Intent extra.
     */
    private transient Location location;
    /**
     * Null until the app or the server's coppa answer sets it.
     */
    private Boolean coppaEnabled;
    private boolean appOpenAdRequest;
    private String userAgent;

    public AdRequest(Context context) {
        appBundle = context.getPackageName();
    }

    public String getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    public List<LVDOConstants.PARTNER> getPartnerNames() {
        return partnerNames;
    }

    /**
     * True when the request names no partners, names ALL, or names this one.
     */
    public boolean matchesPartner(String partnerName) {
        // With [ALL] any name matches; with a list that names one partner, another partner's name
        // gives false.
        if (partnerNames == null || partnerNames.isEmpty()) {
            return true;
        }
        for (LVDOConstants.PARTNER p : partnerNames) {
            if (p == LVDOConstants.PARTNER.ALL || p.toString().equals(partnerName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isCoppaUnset() {
        return coppaEnabled == null;
    }

    public void setCOPPAEnabled(boolean enabled) {
        coppaEnabled = enabled;
    }

    public boolean isCOPPAEnabled() {
        // An unset value counts as disabled; isCoppaUnset tells the two apart.
        return coppaEnabled != null && coppaEnabled;
    }

    public boolean isAppOpenAdRequest() {
        return appOpenAdRequest;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public AdRequest setAppOpenAdRequest(boolean appOpenAdRequest) {
        this.appOpenAdRequest = appOpenAdRequest;
        return this;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public Location getLocation() {
        return location;
    }

    public String getGeo() {
        return geo;
    }

    public JSONObject getCustomTargeting() {
        // Read fresh on every call and not stored, so it is not part of the serialized request.
        return ChocolateInternal.getAllCustomSegmentProperties(Chocolate.getApplicationContext());
    }

    /**
     * "key=value|" for age, gender and each custom targeting value, in that order.
     */
    public String buildTargetingString() {
        // Example: age 25, gender m and custom {tier: gold} give "age=25|gender=m|tier=gold|".
        // With nothing set the result is empty, and custom keys follow the JSONObject's own
        // iteration order.
        StringBuilder sb = new StringBuilder();
        if (age != null) {
            sb.append("age=").append(age).append('|');
        }
        if (gender != null) {
            sb.append("gender=").append(gender).append('|');
        }
        JSONObject custom = getCustomTargeting();
        if (custom != null) {
            for (Iterator<String> keys = custom.keys(); keys.hasNext(); ) {
                String key = keys.next();
                sb.append(key).append('=').append(custom.optString(key)).append('|');
            }
        }
        return sb.toString();
    }

    public String getRequester() {
        // This getter and the app-site getters below read ChocolateInternal at call time rather
        // than copying the values into the request.
        return ChocolateInternal.requester;
    }

    public String getAppDomain() {
        return ChocolateInternal.appDomain;
    }

    public String getAppBundle() {
        return appBundle;
    }

    public String getAppName() {
        return ChocolateInternal.appName;
    }

    public String getAppStoreUrl() {
        return ChocolateInternal.appStoreUrl;
    }

    public String getCategory() {
        return ChocolateInternal.category;
    }

    public String getPublisherDomain() {
        return ChocolateInternal.publisherDomain;
    }
}
