/*
 * Holds the settings of one ad network partner, filled field by field through setters
 * (PartnerUtil.parsePartner does this from JSON) and read back through getters. Most accessors
 * only store and return a value; setType normalises the type, and getYield derives a net yield
 * from the gross yield and a revenue-share percentage that a per-network override map can replace.
 * toString builds a single log line that skips unset optional fields.
 */
package com.elviza.android.ads;

import java.util.Map;

public class Partner {
	
	private static final String TAG = "Partner";
	
	private String partnerId;
	private String partnerName;
	private String partnerMediatorClassName; 
	/**
	 * Stored with every "inview" replaced by "banner" (see setType).
	 */
	private String type;
	private int adNetworkId;
	private AdSize impliedSize;
	
	/** Per partner */
	private String adUnitId;
	private String url;
	private String zoneId;
	private String accountId;	
	private String appKey;
	private String sdkKey;
	private String adPlacement;
	private String appId;
	private String adSpaceName;
	
	private String adURL;
	private String adURLSecure;
	/**
	 * Defaults to true; parsePartner turns it off when it picks no https request URL.
	 * isAdURLSecure returns this flag, not whether adURLSecure holds a value.
	 */
	private boolean adURLSecureEnabled=true;
	
	/**
	 * Gross yield as parsed; getYield returns it reduced by the revenue share.
	 */
	private float yieldValue;
	
	/**
	 * Revenue-share percentages keyed by network name, which PartnerUtil lowercases. When this map
	 * holds yieldKey, that entry replaces revShare in getYield.
	 */
	private Map<String, Float> networkRevShare;
	/**
	 * Percentage; null or 0 makes getYield return yieldValue unchanged.
	 */
	private Float revShare;
	/**
	 * Key into networkRevShare; only setYield sets it.
	 */
	private String yieldKey;
	
	private float floor;
	
	private int order;
	private int priority;
	/**
	 * -1 marks efficiency as unset, and toString omits it in that case.
	 */
	private float efficiency = -1;
	
	private String apiKey;
	private String bidder;
	
	/**
	 * In seconds; null means unset. PrerollMediationManager shows no skip button when this is
	 * negative and uses its 8000 ms default when it is null.
	 */
	private Integer skipDelay;
	private String extras;

	public Partner() {
	}


	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	
	public void setYieldValue(float yieldValue) {
		this.yieldValue = yieldValue;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * First, if networkRevShare holds yieldKey, that entry is copied into revShare. It overwrites
	 * any value from setRevShare and stays for later calls and for getRevShare. A non-zero
	 * percentage is then deducted: yieldValue 2.0 with revShare 25 gives 2.0 - 0.25 * 2.0 = 1.5.
	 * With no share, the gross value is returned.
	 */
	public float getYield() {
		
		if ((yieldKey != null) && (networkRevShare != null) &&
		    networkRevShare.containsKey(yieldKey)) {
			
		    this.revShare = networkRevShare.get(yieldKey);
		}
		
		if (revShare != null && revShare != 0) {
			return yieldValue - ((revShare/100)*(yieldValue));

		}
		else {
			return yieldValue;
		}
	}

	public String getAccountId() {
		return accountId;
	}
	
	public int getAdNetworkId() {
		return adNetworkId;
	}
	
	public String getAdPlacement() {
		return adPlacement;
	}
	
	public String getAdSpaceName() {
		return adSpaceName;
	}
	
	public String getAdURLSecure() {
		return adURLSecure;
	}
	
	public String getAdUnitId() {
		return adUnitId;
	}
	
	public String getApiKey() {
		return apiKey;
	}
	
	public String getAppId() {
		return appId;
	}
	
	public String getAppKey() {
		return appKey;
	}
	
	public String getBidder() {
		return bidder;
	}
	
	public float getEfficiency() {
		return efficiency;
	}
	
	public String getExtras() {
		return extras;
	}
	
	public float getFloor() {
		return floor;
	}
	
	public AdSize getImpliedSize() {
		return impliedSize;
	}
	
	public int getOrder() {
		return order;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public String getPartnerName() {
		return partnerName;
	}

	public Float getRevShare() {
		return revShare;
	}

	public String getSdkKey() {
		return sdkKey;
	}

	public String getType() {
		return type;
	}
	
	public String getZoneId() {
		return zoneId;
	}
	
	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public void setPartnerMediatorClassName(String partnerMediatorClassName) {
		this.partnerMediatorClassName = partnerMediatorClassName;
	}

	public boolean isAdURLSecure() {
		return adURLSecureEnabled;
	}

	public void setPartnerName(String partnerName) {
		this.partnerName = partnerName;
	}

	/**
	 * Replaces every occurrence of "inview", so type must not be null. PostGetConfig.resolveAdType
	 * maps a 300x250 banner back to "inview" when it builds a request.
	 */
	public void setType(String type) {
		// 'inview' types are treated as 'banner'
		this.type = type.replace("inview", "banner");
		
	}


	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Name, id and type always appear, and optional string fields only when non-null. Yield and
	 * floor always appear. adNetworkId, priority and efficiency appear only when they differ from
	 * their defaults of 0, 0 and -1.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("Partner: ").append(partnerName).append(" id: ").append(partnerId).append(" type: ").append(type);
			
			if (adUnitId != null) {
				sb.append(" adUnitId: ").append(adUnitId);
			}

			if (accountId != null) {
				sb.append(" accountId: ").append(accountId);
			}
			
			if (zoneId != null) {
				sb.append(" zoneId: ").append(zoneId);
			}
			
			if (adSpaceName != null) {
				sb.append(" adSpaceName: ").append(adSpaceName);
			}
			
			if (adPlacement != null) {
				sb.append(" adPlacement: ").append(adPlacement);
			}
			if (sdkKey != null) {
				sb.append(" sdkKey: ").append(sdkKey);
			}
			if (apiKey != null) {
				sb.append(" apiKey: ").append(apiKey);
			}
			if (appKey != null) {
				sb.append(" appKey: ").append(appKey);
			}
			if (appId != null) {
				sb.append(" appId: ").append(appId);
			}
			if (partnerMediatorClassName != null) {
				sb.append(" partnerMediatorClassName: ").append(partnerMediatorClassName);
			}

			if (url != null) {
				sb.append(" url: ").append(url);
			}
		

		// Prints the gross yieldValue, not the net value from getYield.
		sb.append(" yield: ").append(yieldValue);
		sb.append(" floor: ").append(floor);

		if (adURLSecure != null) {
			sb.append(" adURLSecure: ").append(adURLSecure);
		}

		if (adNetworkId != 0) {
			sb.append(" adNetworkId: ").append(adNetworkId);
		}
		
		if (priority != 0) {
			sb.append(" priority: ").append(priority);
		}
		
		if (efficiency != -1) {
			sb.append(" efficiency: ").append(efficiency);
		}

		if (adURL != null) {
			sb.append(" adURL: ").append(adURL);
		}

		return sb.toString();
	}
	
	/**
	 * @param impliedSize the impliedSize to set
	 */
	public void setImpliedSize(AdSize impliedSize) {
		this.impliedSize = impliedSize;
	}


	/**
	 * @param adSpaceName the adSpaceName to set
	 */
	public void setAdSpaceName(String adSpaceName) {
		this.adSpaceName = adSpaceName;
	}


	public void setAdURL(String adURL) {
		this.adURL = adURL;
	}


	public void setAdURLSecure(String adURLSecure) {
		this.adURLSecure = adURLSecure;
	}
	
	public Integer getSkipDelay(){
		return skipDelay;
	}


	/**
	 * @param appKey the appKey to set
	 */
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}


	/**
	 * @param floor the floor to set
	 */
	public void setFloor(float floor) {
		this.floor = floor;
	}


	/**
	 * @param order the order to set
	 */
	public void setOrder(int order) {
		this.order = order;
	}


	/**
	 * @return the partnerMediatorClassName
	 */
	public String getPartnerMediatorClassName() {
		return partnerMediatorClassName;
	}


	/**
	 * Takes a primitive, so once set, skipDelay is boxed and cannot be reset to null through this
	 * setter.
	 */
	public void setSkipDelay(int skipDelay ){
		this.skipDelay = skipDelay;
	}


	/**
	 * @return the adURL
	 */
	public String getAdURL() {
		return adURL;
	}


	/**
	 * @return the networkRevShare
	 */
	public Map<String, Float> getNetworkRevShare() {
		return networkRevShare;
	}


	public void setAdURLSecureEnabled(boolean adURLSecureEnabled){
		this.adURLSecureEnabled = adURLSecureEnabled;
	}

	public void setAdNetworkId(int adNetworkId){
		this.adNetworkId = adNetworkId;
	}

	public void setExtras(String extras){
		this.extras = extras;
	}

	public void setNetworkRevShare(Map<String, Float> networkRevShare) {
		this.networkRevShare = networkRevShare;
	}

	public void setAdPlacement(String adPlacement) {
		this.adPlacement = adPlacement;
	}
	
	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}
	
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public void setBidder(String bidder) {
		this.bidder = bidder;
	}
	
	public void setEfficiency(float efficiency) {
		this.efficiency = efficiency;
	}


	public void setRevShare(Float revShare) {
		this.revShare = revShare;
	}
	
	public void setSdkKey(String sdkKey) {
		this.sdkKey = sdkKey;
	}

	
	/**
	 * Replaces yieldValue and yieldKey together, while setYieldValue leaves the key as it was.
	 */
	public void setYield(float yieldValue, String yieldKey) {
		this.yieldValue = yieldValue;
		this.yieldKey = yieldKey;
	}
	
	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}



}
