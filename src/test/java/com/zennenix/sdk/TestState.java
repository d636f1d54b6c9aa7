package com.zennenix.sdk;

import com.zennenix.sdk.classes.Zennenix;
import com.zennenix.sdk.classes.ZennenixInstance;
import com.zennenix.sdk.ibeacon.IBeaconManager;

import java.lang.reflect.Field;

import standin.ZennenixServer;

/** Robolectric keeps static state between tests: this puts the SDK's back to that of a new process. */
public final class TestState {
	public static void reset() throws Exception {
		for (String name : new String[] {"params", "initParams", "templateResult"}) {
			set(ZennenixInstance.class, ZennenixInstance.sharedInstance(), name, null);
		}
		set(Zennenix.class, null, "initOptionalKey", "");
		set(IBeaconManager.class, null, "client", null);
		ZennenixServer.start();
		ZennenixServer.clear();
	}

	private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
