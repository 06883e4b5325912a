/*
 * Sends the first config request by posting JSON from PostGetConfig to the given URL, then turns
 * the reply into a MediationResponse stored in the WebServiceResult. NetworkJobThread drives the
 * two overrides: performRequest fetches the body and handleResponse passes it through
 * parseConfigResponse, which rejects a null or "insecure" reply, then parseCommonResponse, which
 * copies required and optional fields. A JSONException from any required field turns the whole
 * result into an error with a retry count.
 */
package com.elviza.android.ads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GetConfigNetworkJobThread extends NetworkJobThread{

	private static final String TAG = "GetConfigNetworkJobThread";

	/**
	 * Supplies the request body, and its ad type decides whether an ab_test block from the reply
	 * is applied.
	 */
	private PostGetConfig postGetConfig;

	private static final String PARTNERS_KEY = "partners";
	private static final String AUCTION_ID_KEY = "auction_id";
    private static final String REWARD_AD_COMPLETE_URL_KEY = "reward_ad_complete_url";
    private static final String COPPA_KEY = "coppa";
    private static final String TRACKER_URL_KEY = "trk_url";
    private static final String TRACKER_KEY = "tracker";
    private static final String S2S_KEY = "S2S";

	/**
	 * A reply whose whole body equals this text, ignoring case, is treated as a failed request.
	 */
	private static final String INSECURE_VALUE = "insecure";

	public GetConfigNetworkJobThread(RemoteResponseHandler parent, String url, PostGetConfig postGetConfig) {
		super(parent, url, 777);
		ChocolateLogger.d(TAG,"First Request To CHOCOLATE Server(GetConfig)");
		this.postGetConfig=postGetConfig;
	}

	@Override
	public String performRequest(String url) throws Exception {
		ChocolateLogger.d(TAG, "Get Config URL: " + url);
		HttpMessage httpMessage = new HttpMessage(url);
		// The request is a POST whose body is the JSON built by postGetConfig; only the reply body
		// is returned for parsing.
		return httpMessage.post(postGetConfig.buildRequestJson().toString()).body;
	}

	@Override
	public void handleResponse(String response, WebServiceResult result) {
		parseConfigResponse(response,result);
	}

	private void parseConfigResponse(String response, WebServiceResult result) {
		// A null body and the insecure marker take the same error path, with a retry count of 4
		// instead of the 3 used for unparseable JSON.
		if(response != null && !response.equalsIgnoreCase(INSECURE_VALUE)) {
			parseCommonResponse(response, result);
		}
		else {
            result.setStatus(WebServiceResult.ERROR);
            result.setRetryCount(4);
        }
    }

	private void parseCommonResponse(String response, WebServiceResult result) {
		try {
            ChocolateLogger.d("medlogs","Start parsing segments and AB response...");

            MediationResponse commonRes = new MediationResponse();

			JSONObject js = new JSONObject(response);

            // auction_id, secret, tracker_endpoint and partners are read with throwing getters, so
            // a reply missing any of them ends as an error.
            commonRes.setAuctionId(js.getString(AUCTION_ID_KEY));
            commonRes.setSecret(js.getString("secret"));
            if(js.has(COPPA_KEY)) {
                commonRes.setCoppa(js.getString(COPPA_KEY));
            }
            commonRes.setTrackerEndPoint(js.getString("tracker_endpoint"));
            // trk_url and tracker are optional and left null when absent.
            commonRes.setTrkUrl(js.optString(TRACKER_URL_KEY, null));
            commonRes.setTracker(js.optString(TRACKER_KEY, null));

            if(js.has("cap")) {

                JSONObject capJson = js.getJSONObject("cap");

                ChocolateLogger.d(TAG, "cap: " + capJson);

                if(capJson.has("limit")) {
                    commonRes.setCapLimit(getIntOrDefault("limit", capJson));
                }

                if(capJson.has("interval")) {
                    String capInterval = capJson.getString("interval");
                    // Only "hour" and "day" set an interval; any other value leaves the interval
                    // unset, while a limit may still be set.
                    if(capInterval.equals("hour"))
                    {
                        commonRes.setCapInterval(MediationResponse.CapInterval.hour);
                    }
                    else if(capInterval.equals("day")) {
                        commonRes.setCapInterval(MediationResponse.CapInterval.day);
                    }
                }
            }
            if(js.has("pace")) {
                commonRes.setPace(getIntOrDefault("pace", js));
            }
			if (js.has("ad_enabled")) {
				// ad_enabled defaults to true when its value cannot be read as a boolean.
				commonRes.setAdEnabled(getBooleanOrDefault("ad_enabled", js, true));
			}
			if (js.has("ad_refresh")) {
				commonRes.setBannerAdRefreshSeconds(getRefreshSeconds("ad_refresh", js));
			}

			// The A/B test settings are applied before partners are parsed, so they take effect
			// even if the result later ends as an error.
			JSONObject abTestJson = js.optJSONObject("ab_test");

			if(abTestJson != null && postGetConfig != null && postGetConfig.getAdType() != null) {
				ChocolateInternal.setABTest(Chocolate.getApplicationContext(), postGetConfig.getAdType(), abTestJson);
			}

            if(js.has(REWARD_AD_COMPLETE_URL_KEY)){

                String completeUrl = js.getString(REWARD_AD_COMPLETE_URL_KEY);

                if(completeUrl.startsWith("http://")){
                    completeUrl = completeUrl.replace("http://", "https://");
                }

                commonRes.setRewardAdCompleteUrl(completeUrl);
            }

            // The upper-case S2S key wins over lower-case s2s when both exist; "True" or "yes"
            // enables it, and "1" or "false" disables it.
            if(js.has(S2S_KEY)) {
                String s2s = js.getString(S2S_KEY);
                if(s2s.toLowerCase().startsWith("t") || s2s.toLowerCase().startsWith("y")) {
                    commonRes.setS2SEnabled(true);
                }
                else {
                    commonRes.setS2SEnabled(false);
                }
            }
            else if(js.has(S2S_KEY.toLowerCase())){
                String s2s = js.getString(S2S_KEY.toLowerCase());
                if(s2s.toLowerCase().startsWith("t") || s2s.toLowerCase().startsWith("y")) {
                    commonRes.setS2SEnabled(true);
                }
                else {
                    commonRes.setS2SEnabled(false);
                }
            }

			// A missing partners array throws here and sends the whole reply to the error branch.
			JSONArray partnerList = js.getJSONArray(PARTNERS_KEY);
			commonRes.setPartners(PartnerUtil.parsePartners(partnerList));
			ChocolateLogger.d(TAG, "Time Taken For Parsing...");
			result.setStatus(WebServiceResult.SUCCESS);
			result.setData(commonRes);

		} catch (JSONException e) {
			ChocolateLogger.e(TAG, "Failed to convert json response to object", e);
			result.setStatus(WebServiceResult.ERROR);
			result.setRetryCount(3);
			result.setException(e);
		}
	}

	/**
	 * Returns defaultValue when the key is absent or its value is not readable as a boolean.
	 */
	private boolean getBooleanOrDefault(String key, JSONObject js, boolean defaultValue) {
		boolean value = defaultValue;
		try {
			if(js.has(key)){
				value =  js.getBoolean(key);
			}
		} catch (JSONException e) {
			//keep the default value if parsing fails
		}
		return value;
	}

	/**
	 * Returns 0 when the key is absent or the value cannot be read as an int, even after the
	 * string fallback.
	 */
	private int getIntOrDefault(String key, JSONObject js) {
		int value = 0;
		try {
			if(js.has(key)){
				value =  js.getInt(key);
			}
		} catch (JSONException e) {
			//fall back to parsing the value as a string
            try{
                // Second attempt when getInt fails: the value is read as text and parsed as a
                // decimal integer; a failure here leaves 0.
                value = Integer.parseInt(js.getString(key));
            }
            catch (Exception err){

            }
		}
		return value;
	}

	/**
	 * Reads an object such as {"Enable":1,"IntervalSeconds":30}, giving 30; Enable missing or not
	 * 1 gives 0, as does a value that is not an object.
	 */
	private int getRefreshSeconds(String key, JSONObject js) {
		int value = 0;
		try {
			JSONObject refresh = js.getJSONObject(key);
			int enable = refresh.optInt("Enable", 0);

			if(enable == 1){
				value = refresh.optInt("IntervalSeconds", 0);
			}
		} catch (Exception e) {
			ChocolateLogger.e(TAG, "getBannerAdRefreshSeconds failed: " + e);
		}
		return value;
	}
}
