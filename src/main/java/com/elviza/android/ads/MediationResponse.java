/*
 * Holds one auction's mediation settings as plain mutable fields: the partner list, tracking and
 * reward urls, banner refresh interval, S2S flag, COPPA value, secret, pacing and frequency
 * capping. Only setCapLimit alters its input; every other setter stores the value unchanged, and
 * each getter returns the field as stored.
 */
package com.elviza.android.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Mediation configuration: the partners of the auction together with
 * tracking urls, capping and pacing settings.
 */
@SuppressWarnings("PMD.ImmutableField")
class MediationResponse {

    private String auctionId;

    private String trkUrl;

    private String tracker;

    private String trackerEndPoint;

    /**
     * False by default; written through setS2SEnabled and read through isS2SEnabled.
     */
    private boolean isS2SEnabled;

    private String rewardAdCompleteUrl;

    /**
     * Zero until set; no range check is applied.
     */
    private int bannerAdRefreshSeconds;

    private String secret;

    /**
     * Stored as given with no range check, unlike capLimit.
     */
    private int pace;

    private int capLimit;

    private CapInterval capInterval;

    public String getAuctionId() {
        return auctionId;
    }

    private String coppa;

    /**
     * Starts as an empty list, so getPartners returns null only if setPartners was given null; the
     * getter hands out this same list, so a caller's changes show up here.
     */
    private List<Partner> partners = new ArrayList<Partner>();

    /**
     * Ads are enabled by default until a response turns them off.
     */
    private boolean adEnabled = true;

    /**
     * The constants are lowercase, hour and day; capInterval stays null until setCapInterval is
     * called.
     */
    public enum CapInterval {
        hour, day
    }

    public void setS2SEnabled(boolean s2SEnabled) {
        this.isS2SEnabled = s2SEnabled;
    }

    public void setRewardAdCompleteUrl(String rewardAdCompleteUrl) {
        this.rewardAdCompleteUrl = rewardAdCompleteUrl;
    }

    public void setTracker(String tracker) {
        this.tracker = tracker;
    }

    public void setTrackerEndPoint(String trackerEndPoint) {
        this.trackerEndPoint = trackerEndPoint;
    }

    public List<Partner> getPartners() {
        return partners;
    }

    public String getRewardAdCompleteUrl() {
        return rewardAdCompleteUrl;
    }

    public int getBannerAdRefreshSeconds() {
        return bannerAdRefreshSeconds;
    }

    public String getSecret() {
        return secret;
    }

    public String getTracker() {
        return tracker;
    }

    public String getTrackerEndPoint() {
        return trackerEndPoint;
    }

    public String getTrkUrl() {
        return trkUrl;
    }

    public boolean isAdEnabled() {
        return adEnabled;
    }

    public boolean isS2SEnabled() {
        return isS2SEnabled;
    }

    public void setBannerAdRefreshSeconds(int bannerAdRefreshSeconds) {
        this.bannerAdRefreshSeconds = bannerAdRefreshSeconds;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public MediationResponse() {
        // empty
    }

    @Override
    public String toString() {
        // Omits partners and bannerAdRefreshSeconds; null fields print as "null".
        return "auctionId: " + auctionId
                + " trkUrl: " + trkUrl
                + " tracker: " + tracker
                + " trackerEndPoint: " + trackerEndPoint
                + " isS2SEnabled: " + isS2SEnabled
                + " rewardAdCompleteUrl: " + rewardAdCompleteUrl
                + " coppa: " + coppa
                + " secret: " + secret
                + " capLimit: " + capLimit
                + " capInterval: " + capInterval
                + " pace: " + pace
                + " ad_enabled: " + adEnabled;
    }

    public void setAuctionId(String auctionId) {
        this.auctionId = auctionId;
    }

    public void setCoppa(String coppa) {
        this.coppa = coppa;
    }

    public int getCapLimit() {
        return capLimit;
    }

    public String getCoppa() {
        return coppa;
    }

    public int getPace() {
        return pace;
    }

    public void setTrkUrl(String trkUrl) {
        this.trkUrl = trkUrl;
    }

    public void setPartners(List<Partner> partners) {
        this.partners = partners;
    }

    public CapInterval getCapInterval() {
        return capInterval;
    }

    public void setCapLimit(int capLimit) {
        // Values above 43000 are clamped: 50000 becomes 43000 and 43000 stays; zero and negative
        // values are kept unchanged.
        this.capLimit = (capLimit > 43000) ? 43000 : capLimit;
    }

    public void setPace(int pace) {
        this.pace = pace;
    }

    public void setCapInterval(CapInterval capInterval) {
        this.capInterval = capInterval;
    }

    public void setAdEnabled(boolean adEnabled) {
        this.adEnabled = adEnabled;
    }
}
