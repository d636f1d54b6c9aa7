package com.zennenix.sdk.ibeacon.client;

import android.os.Handler;
import android.os.Looper;

import brarerex.NullBeaconDataNotifyTask;

import com.zennenix.sdk.ibeacon.IBeacon;
import com.zennenix.sdk.ibeacon.IBeaconDataNotifier;

/**
 * Has no beacon data: every request is answered on the main thread with null data and an exception.
 */
public class NullIBeaconDataFactory {
	public void requestIBeaconData(IBeacon iBeacon, IBeaconDataNotifier notifier) {
		new Handler(Looper.getMainLooper()).post(new NullBeaconDataNotifyTask(this, notifier));
	}
}
