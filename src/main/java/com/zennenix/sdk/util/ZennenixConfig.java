/*
 * Formats beacon data as text. Major and minor are joined by a hyphen, so major 1 and minor 2 give
 * 1-2. Proximity codes become lower-case names, and any code not listed gives "unknown".
 */
package com.zennenix.sdk.util;

import com.zennenix.sdk.ibeacon.IBeacon;

public class ZennenixConfig {
	public static String getMajorMinor(IBeacon beacon) {
		return beacon.getMajor() + "-" + beacon.getMinor();
	}

	public static String proximityToString(int proximity) {
		switch (proximity) {
		case IBeacon.PROXIMITY_IMMEDIATE:
			return "immediate";
		case IBeacon.PROXIMITY_NEAR:
			return "near";
		case IBeacon.PROXIMITY_FAR:
			return "far";
		default:
			return "unknown";
		}
	}
}
