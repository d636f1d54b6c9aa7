/*
 * Request bodies for the SDK's API, built as JSON objects by Gson from string maps.
 */
package com.zennenix.sdk.models;

import com.zennenix.sdk.classes.ZennenixInstance;
import com.google.gson.Gson;

import java.util.HashMap;

public class ZennenixAPIParams {
	private final String appKey;
	private final String optionalKey;

	public ZennenixAPIParams(String appKey, String optionalKey) {
		this.appKey = appKey;
		this.optionalKey = optionalKey;
	}

	public String getOptionalKey() {
		return optionalKey;
	}

	/**
	 * Gives a JSON object with appKey and optionalKey, the two keys passed to the constructor.
	 */
	public String getParams() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("appKey", appKey);
		map.put("optionalKey", optionalKey);
		return new Gson().toJson(map);
	}

	public String getExitParams(String majorMinor) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Needs ZennenixInstance's init model set first, since the token is read from
		// getInitParams here.
		map.put("accessToken", ZennenixInstance.sharedInstance().getInitParams().getAccessToken());
		map.put("majorMinor", majorMinor);
		return new Gson().toJson(map);
	}
}
