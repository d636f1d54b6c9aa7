/*
 * Turns a ranging result into a broadcast for one package. The region and its matching beacons
 * ride as Serializable extras under the keys "region" and "iBeacons", the same keys RangeReceiver
 * reads.
 */
package com.zennenix.sdk.ibeacon.service;

import android.content.Context;
import android.content.Intent;

import com.zennenix.sdk.ibeacon.IBeacon;
import com.zennenix.sdk.ibeacon.RangeReceiver;
import com.zennenix.sdk.ibeacon.Region;

import java.util.ArrayList;

/**
 * Where ranging results go: a broadcast that only the named package's RangeReceiver gets.
 */
public class Callback {
	private final String packageName;

	public Callback(String packageName) {
		this.packageName = packageName;
	}

	public void call(Context context, Region region, ArrayList<IBeacon> iBeacons) {
		Intent intent = new Intent(RangeReceiver.ACTION).setPackage(packageName);
		intent.putExtra("region", region);
		intent.putExtra("iBeacons", iBeacons);
		// Sent on every call, so an empty list still reaches the receiver.
		context.sendBroadcast(intent);
	}
}
