package com.zennenix.sdk.ibeacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * What binds to the beacon service; a Context such as a Service implements the binding methods by
 * inheritance.
 */
public interface IBeaconConsumer {
	void onIBeaconServiceConnect();

	Context getApplicationContext();

	boolean bindService(Intent intent, ServiceConnection connection, int flags);

	void unbindService(ServiceConnection connection);
}
