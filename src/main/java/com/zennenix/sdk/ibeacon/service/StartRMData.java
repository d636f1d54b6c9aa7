package com.zennenix.sdk.ibeacon.service;

import com.zennenix.sdk.ibeacon.Region;

/**
 * A request to the service: the region, the package to report to and the scan periods.
 */
public class StartRMData {
	private final Region region;
	private final String callbackPackageName;
	private final long scanPeriod;
	private final long betweenScanPeriod;

	public StartRMData(Region region, String callbackPackageName, long scanPeriod, long betweenScanPeriod) {
		this.region = region;
		this.callbackPackageName = callbackPackageName;
		this.scanPeriod = scanPeriod;
		this.betweenScanPeriod = betweenScanPeriod;
	}

	public Region getRegionData() {
		return region;
	}

	public String getCallbackPackageName() {
		return callbackPackageName;
	}

	public long getScanPeriod() {
		return scanPeriod;
	}

	public long getBetweenScanPeriod() {
		return betweenScanPeriod;
	}
}
