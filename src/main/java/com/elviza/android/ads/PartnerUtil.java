/*
 * Turns the partner entries of a JSON config into Partner objects. parsePartners walks an array
 * and hands each object to parsePartner, which copies every key it finds onto a new Partner and
 * leaves absent keys at Partner's defaults. Numbers go through getFloat, which maps empty or
 * unparseable text to 0, and rev-share overrides go through parseRevShareOverrides. Several keys
 * feed the same field, so the order of the checks decides which one wins. The final step picks the
 * secure request URL and relies on the partner name parsed earlier.
 */
package com.elviza.android.ads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PartnerUtil {

	private PartnerUtil() {
	}

	
	private static final String REV_SHARE = "rev_share";
	private static final String NETWORK = "network";
	private static final String NETWORK_REV_SHARE_OVERRIDE = "network_rev_share_override";
	private static final String SKIP_DELAY = "skip_delay";

	private final static String EXTRAS = "extras";
	private final static String TAG = "PartnerUtil";

	private final static String PARTNER_ID = "partner_id";
	private final static String ACCOUNT_ID = "account_id";
	private final static String ADUNIT_ID = "adunit_id";
	private final static String TYPE = "type";
	public final static String PARTNER_NAME = "partner_name";
	private final static String PARTNER_MED_CLS_NAME = "partner_med_cls_name";
	private final static String AD_REQUEST_URL = "adRequestURL";
	private final static String SECURE_AD_REQUEST_URL = "secureadRequestURL";
	private final static String YIELD = "yield";
	private final static String FLOOR = "floor";
	private final static String ZONE_ID = "zone_id";
	private final static String PRIORITY = "priority";
	private final static String AD_SPACE_NAME = "ad_space_name";
	private final static String AD_PLACEMENT = "ad_placement";
	private final static String SDK_KEY = "sdk_key";
	private final static String API_KEY = "api_key";
	private final static String APP_KEY = "app_key";
	private final static String APP_SIGNATURE = "app_signature";
	private final static String PLACEMENT_ID = "placement_id";
	private final static String PLACEMENT_NAME = "placement_name";
	private final static String GAME_ID = "game_id";
	private final static String APP_ID= "app_id";

	private final static String EFFICIENCY = "efficiency";
	private final static String AD_NETWORK_ID = "ad_network_id";
	private final static String ORDER = "order";
	


	public static Partner parsePartner(JSONObject partnerObject) throws JSONException {
		Partner partner = new Partner();

		if (partnerObject.has(AD_NETWORK_ID)) {
			partner.setAdNetworkId(partnerObject.getInt(AD_NETWORK_ID));
		}
		
		
		if (partnerObject.has(ORDER)) {
			partner.setOrder(partnerObject.getInt(ORDER));
		}
		
		if (partnerObject.has(PARTNER_ID)) {
			partner.setPartnerId(partnerObject.getString(PARTNER_ID));
		}
		if (partnerObject.has(PARTNER_NAME)) {
			// Lowercased here, so later name comparisons and Partner.toString see the lowercase
			// form.
			partner.setPartnerName(partnerObject.getString(PARTNER_NAME).toLowerCase());
		}
		if (partnerObject.has(PARTNER_MED_CLS_NAME)) {
			partner.setPartnerMediatorClassName(partnerObject.getString(PARTNER_MED_CLS_NAME));
		}

		if (partnerObject.has(YIELD)) {
			float calcYield = getFloat(partnerObject, YIELD);
			partner.setYieldValue(calcYield);
		}

		if (partnerObject.has(TYPE)) {
			partner.setType(partnerObject.getString(TYPE));
		}

		if (partnerObject.has(FLOOR)) {
			partner.setFloor(getFloat(partnerObject,FLOOR));
		}

		if (partnerObject.has(PRIORITY)) {
			// Read as a string and then parsed, so a non-integer value throws
			// NumberFormatException. That is not a JSONException, and it propagates out of
			// parsePartner.
			partner.setPriority(Integer.parseInt(partnerObject.getString(PRIORITY)));
		}

		if (partnerObject.has(EFFICIENCY)) {
			partner.setEfficiency(getFloat(partnerObject,EFFICIENCY));
		}


		if (partnerObject.has(ADUNIT_ID)) {
			partner.setAdUnitId(partnerObject.getString(ADUNIT_ID));
		}

		if (partnerObject.has(ZONE_ID)) {
			partner.setZoneId(partnerObject.getString(ZONE_ID));
		}

		if (partnerObject.has(ACCOUNT_ID)) {
			partner.setAccountId(partnerObject.getString(ACCOUNT_ID));
		}

		if (partnerObject.has(APP_KEY)) {
			partner.setAppKey(partnerObject.getString(APP_KEY));
		}
		
		if (partnerObject.has(SDK_KEY)) {
			partner.setSdkKey(partnerObject.getString(SDK_KEY));
		}
		
		if (partnerObject.has(AD_PLACEMENT)) {
			partner.setAdPlacement(partnerObject.getString(AD_PLACEMENT));
		}
		
		// placement_name, and placement_id further down, overwrite ad_placement when present. With
		// all three keys set, placement_id wins.
		if (partnerObject.has(PLACEMENT_NAME)) {
			partner.setAdPlacement(partnerObject.getString(PLACEMENT_NAME));
		}
		
		// Overwrites any sdk_key read just above.
		if (partnerObject.has(APP_SIGNATURE)) {
			partner.setSdkKey(partnerObject.getString(APP_SIGNATURE));
		}
		
		if (partnerObject.has(APP_ID)) {
			partner.setAppId(partnerObject.getString(APP_ID));
		}
		
		// Overwrites any adunit_id read earlier.
		if (partnerObject.has(GAME_ID)) {
			partner.setAdUnitId(partnerObject.getString(GAME_ID));
		}

		if (partnerObject.has(PLACEMENT_ID)) {
			partner.setAdPlacement(partnerObject.getString(PLACEMENT_ID));
		}
		
		if (partnerObject.has(API_KEY)) {
			partner.setApiKey(partnerObject.getString(API_KEY));
		}
		
		if (partnerObject.has(AD_SPACE_NAME)) {
			partner.setAdSpaceName(partnerObject.getString(AD_SPACE_NAME));
		}
		
		if (partnerObject.has(REV_SHARE)) {
			partner.setRevShare(getFloat(partnerObject, REV_SHARE));
		}
		
		// A failure here, such as a value that is not an array, is logged and leaves
		// networkRevShare null instead of aborting the parse.
		if(partnerObject.has(NETWORK_REV_SHARE_OVERRIDE)){
			try{
				partner.setNetworkRevShare(PartnerUtil.parseRevShareOverrides(partnerObject.getJSONArray(NETWORK_REV_SHARE_OVERRIDE)));
			}catch(Exception e){
				ChocolateLogger.e(TAG, "Failed to parse " + NETWORK_REV_SHARE_OVERRIDE, e);
			}
		}	

		// A value getInt cannot read is logged and leaves skipDelay null.
		if(partnerObject.has(SKIP_DELAY)){
			try{
				partner.setSkipDelay(partnerObject.getInt(SKIP_DELAY));
			}catch(Exception e){
				ChocolateLogger.e(TAG, "Failed to parse " + SKIP_DELAY, e);
			}
		}
		
		if(partnerObject.has(EXTRAS)) {
			partner.setExtras(partnerObject.getString(EXTRAS));
		}
		
		// set ad request url
		if(partnerObject.has(SECURE_AD_REQUEST_URL) && partnerObject.getString(SECURE_AD_REQUEST_URL).startsWith("https://")) {
			// The chain tries an https secureadRequestURL first, then the partner-name check, then
			// an https adRequestURL, and otherwise disables secure requests. For example, a
			// partner with only an http adRequestURL ends with the secure flag off.
			partner.setAdURLSecure(partnerObject.getString(SECURE_AD_REQUEST_URL));
		}else if(LVDOConstants.PARTNER.CHOCOLATE.toString().equalsIgnoreCase(partner.getPartnerName())){
			// Reached only without an https secureadRequestURL. This partner name disables secure
			// requests even when adRequestURL is https.
			partner.setAdURLSecureEnabled(false);
		}else if(partnerObject.has(AD_REQUEST_URL) && partnerObject.getString(AD_REQUEST_URL).startsWith("https://")){
			// Falls back to the plain request URL key, but only when that URL already uses https.
			partner.setAdURLSecure(partnerObject.getString(AD_REQUEST_URL));
		}else{
			// no secure ad request URL available
			partner.setAdURLSecureEnabled(false);
			
		}
		
		ChocolateLogger.i(TAG, "partner: " + partner.toString());

		return partner;
	}
	

	/**
	 * Keeps array order. An entry that is not an object, or that makes parsePartner throw, aborts
	 * the call, and no list is returned.
	 */
	public static List<Partner> parsePartners(JSONArray partnersJsonArray) throws JSONException {
		List<Partner> partnersList = new ArrayList<Partner>();
		
		for(int currPartner = 0; currPartner< partnersJsonArray.length(); currPartner++) {
			JSONObject partnerObj = partnersJsonArray.getJSONObject(currPartner);
			Partner partner = parsePartner(partnerObj);
			partnersList.add(partner);
		}
		
		return partnersList;
	}
	

	/**
	 * Reads the value as text and parses it. "1.5" gives 1.5f and an empty string gives 0; a
	 * missing key or text such as "abc" is logged and also gives 0, so callers cannot tell a
	 * stored 0 from a failure.
	 */
	private static float getFloat(JSONObject data, String key) {
		
		try {
			String value = data.getString(key);
			if(value.isEmpty()) {
				return 0f;
			}
			return Float.parseFloat(value);
		} catch (Exception ex) {
			ChocolateLogger.e(TAG, "getFloat: ", ex);
		}
		
		return 0f;
	}


	/**
	 * Maps each entry to its lowercase network name and share:
	 * [{"network":"Foo","rev_share":"20"}] gives {foo=20.0}. Returns null for a null or empty
	 * array. Entries missing either key are skipped, and a repeated network keeps the later value.
	 * If reading an entry fails, the map built so far is returned.
	 */
	private static Map<String, Float> parseRevShareOverrides(JSONArray jsonArray) {
		Map<String, Float> result = null;
		if(jsonArray != null && jsonArray.length() > 0){
			try{
				result = new HashMap<String, Float>(jsonArray.length());
				for(int i = 0; i < jsonArray.length(); i++){
					JSONObject mapping = jsonArray.getJSONObject(i);
					if(mapping.has(NETWORK) && mapping.has(REV_SHARE)){
						try{
							String network = mapping.getString(NETWORK).toLowerCase();
							float revShare = getFloat(mapping, REV_SHARE);
							result.put(network, revShare);
							
						}catch(Exception e){
							ChocolateLogger.e(TAG, "Failed to parse", e);
						}
					}
					
				}
			}catch(Exception e){
				ChocolateLogger.e(TAG, "Failed to build map", e);
			}	
		}
		return result;
	}

}
