/*
 * Collects the fields of an ad config request and serialises them to a JSON string. The
 * constructor takes the required values, setters add optional ones (most return this for
 * chaining), and buildRequestJson writes each optional value only when it is non-null or positive.
 * The ad type and size are adjusted on the way out by resolveAdType, resolveSize and buildAdUnit.
 */
package com.elviza.android.ads;

import org.json.JSONException;
import org.json.JSONObject;

class PostGetConfig {
	
	private String adType;
	private String placement;
	private AdSize adSize;
	private String sdkVersion;
	private String apiKey;
	private String ifa;
	private String connectionType;
	private int age;
	private String gender;
	private JSONObject custom;
	private JSONObject abTest;
	private float inAppPurchaseAmount;
	private String devicetype;
	private int activeSessions;
	public PostGetConfig(String apiKey, 
						String adType, 
						AdSize adSize, 
						String sdkVersion,
						String placement) {
		this.apiKey = apiKey;
		this.sdkVersion = sdkVersion;
		this.adType = adType;
		this.adSize = adSize;
		this.placement = placement;
	}
	
	
	/**
	 * adType must be non-null; adSize is read only when the type is "banner".
	 */
	private String resolveAdType() {
		//inview = 300x250
		if (adType.equals("banner") && 
			adSize.getWidth() == 300 && adSize.getHeight() == 250) {
			return "inview";
		}
		
		return adType;
	}
	
	/**
	 * @return the activeSessions
	 */
	private int getActiveSessions() {
		return activeSessions;
	}
	
	public PostGetConfig setIfa(String ifa) {
		this.ifa = ifa;
		return this;
	}
	
	public PostGetConfig setConnectionType(String connectionType) {
		this.connectionType = connectionType;
		return this;
	}
	
	public String getAdType() {
		return adType;
	}
	
	/**
	 * Needs non-null adType and adSize. As a side effect, buildAdUnit lowercases the stored
	 * placement.
	 */
	public String buildRequestJson() throws JSONException {
		
		JSONObject json = new JSONObject();
		json.put("apikey", apiKey);
		
		json.put("ad_unit", buildAdUnit());
		
		json.put("size", resolveSize());
		
		if (connectionType != null) {
			json.put("connection_type", connectionType);
		}
		
		if (ifa != null) {
			json.put("ifa", ifa); // optional
		}
		
		// Zero is the unset value, so an age of 0 or below is never sent.
		if (age > 0) {
			json.put("age", age); // optional
		}
		
		if (gender != null) {
			json.put("gender", gender);  // optional
		}
		json.put("sdk_version", sdkVersion);
		
		if (custom != null) {
			json.put("custom", custom);  // optional
		}
		
		if (abTest != null) {
			json.put("ab_test", abTest);  // optional
		}
		
		if (getActiveSessions() > 0) {
			json.put("active_sessions", getActiveSessions());  // optional
		}
		
		if (inAppPurchaseAmount > 0) {
			// Sent as text: 4.99f becomes "4.99".
			json.put("in_app_purchase_amount", "" + inAppPurchaseAmount);  // optional
		}
		
		if (devicetype != null) {
			json.put("devicetype", devicetype);  // optional
		}
		
		
		return json.toString();
	}


	/**
	 * @return the devicetype
	 */
	public String getDevicetype() {
		return devicetype;
	}


	/**
	 * @return the inAppPurchaseAmount
	 */
	public float getInAppPurchaseAmount() {
		return inAppPurchaseAmount;
	}
	
	public PostGetConfig setAge(int age) {
		this.age = age;
		return this;
	}
	
	
	public PostGetConfig setGender(String gender) {
		this.gender = gender;
		return this;
	}
	
	public PostGetConfig setAbTest(JSONObject abTest) {
		this.abTest = abTest;
		return this;
	}

	public PostGetConfig setCustom(JSONObject customData) {
		this.custom = customData;
		return this;
	}
	
	
	/**
	 * adSize.toString is called for every ad type, so adSize must be non-null.
	 */
	private String resolveSize() {
		/*
		 * if ad type is banner and ad size is leaderboard then send banner size to endpoint
		 */
		if (adType.equals("banner") && adSize.equals(AdSize.LEADERBOARD_728_90)) {
			return AdSize.BANNER_320_50.toString();
		}
		return adSize.toString();
	}
	
	
	/**
	 * @param activeSessions the activeSessions to set
	 */
	public void setActiveSessions(int activeSessions) {
		this.activeSessions = activeSessions;
	}
	
	
	/**
	 * @param inAppPurchaseAmount the inAppPurchaseAmount to set
	 */
	public void setInAppPurchaseAmount(float inAppPurchaseAmount) {
		this.inAppPurchaseAmount = inAppPurchaseAmount;
	}
	
	
	
	
	public void setDevicetype(String devicetype) {
		this.devicetype = devicetype;
	}
	
	/**
	 * Builds the ad unit name, appending the placement number when the
	 * placement ends with a "_pN" suffix.
	 */
	private String buildAdUnit() {
		String adType = resolveAdType();
		
		if (placement != null) {
			
			// Overwrites the field, so the placement stays lowercase after this call.
			placement = placement.toLowerCase();
			// Uses the last "_p". "Home_P3" becomes "home_p3" with index 4 and number 3, giving
			// "banner_p3" (or "inview_p3" for 300x250). In "top_player" the text after "_p" is
			// "layer", so parsing fails, the error is logged and the plain ad type is returned.
			int index = placement.lastIndexOf("_p");
			if (index != -1) {
				// placement already includes placement number suffix 
				// adunit1_p1
				try {
					int placementNumber = Integer.parseInt(placement.substring(index+2)); 
					adType = adType + "_p" + placementNumber;
				} catch (Throwable e) {
					ChocolateLogger.e("PostGetConfig", "could not parse user placement: " + placement);
				}
			}
		}
		
		return adType;
		
	}
}
