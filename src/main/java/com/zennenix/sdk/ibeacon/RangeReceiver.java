package com.zennenix.sdk.ibeacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;

/**
 * Declared in the manifest: receives the ranging results that the service's Callback sends to the app's
 * package, and hands them to the RangeNotifier on the main thread.
 */
public class RangeReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.zennenix.sdk.ibeacon.RANGED";

	@Override
	@SuppressWarnings("unchecked")
	public void onReceive(Context context, Intent intent) {
		RangeNotifier notifier = IBeaconManager.getInstanceForApplication(context).rangeNotifier;
		if (notifier != null) {
			notifier.didRangeBeaconsInRegion((Collection<IBeacon>) intent.getSerializableExtra("iBeacons"),
					(Region) intent.getSerializableExtra("region"));
		}
	}
}
