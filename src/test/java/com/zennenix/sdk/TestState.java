package com.zennenix.sdk;

import com.zennenix.sdk.classes.Zennenix;
import com.zennenix.sdk.classes.ZennenixInstance;
import com.zennenix.sdk.ibeacon.IBeaconManager;

import org.robolectric.util.ReflectionHelpers;

import standin.ZennenixServer;

/** Robolectric keeps static state between tests: this puts the SDK's back to that of a new process. */
public final class TestState {
	public static void reset() {
		for (String name : new String[] {"params", "initParams", "templateResult"}) {
			ReflectionHelpers.setField(ZennenixInstance.sharedInstance(), name, null);
		}
		ReflectionHelpers.setStaticField(Zennenix.class, "initOptionalKey", "");
		ReflectionHelpers.setStaticField(IBeaconManager.class, "client", null);
		ZennenixServer.start();
		ZennenixServer.clear();
	}
}
