/*
 * Init response with no setters, read only through getters. Intervals and scan periods are Strings
 * here, so they must be parsed into longs before use with IBeaconManager's foreground scan period
 * setters.
 */
package com.zennenix.sdk.models;

import java.util.List;

public class ZennenixInitModel {
	private String result;
	private String accessToken;
	private String generalInterval;
	private String searchInterval;
	private String exitInterval;
	private String scanPeriod;
	private String betweenScanPeriod;
	private List<String> uuidList;

	public String getResult() {
		return result;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getGeneralInterval() {
		return generalInterval;
	}

	public String getSearchInterval() {
		return searchInterval;
	}

	public String getExitInterval() {
		return exitInterval;
	}

	public String getScanPeriod() {
		return scanPeriod;
	}

	public String getBetweenScanPeriod() {
		return betweenScanPeriod;
	}

	public List<String> getUUIDList() {
		return uuidList;
	}
}
