package com.zennenix.sdk.ibeacon;

import java.io.Serializable;

/**
 * The beacons a ranging request is about; a null UUID, major or minor matches all. Regions are equal
 * when their unique ids are.
 */
public class Region implements Serializable {
	private final String uniqueId;
	private final String proximityUuid;
	private final Integer major;
	private final Integer minor;

	public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
		this.uniqueId = uniqueId;
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
	}

	public boolean matches(IBeacon iBeacon) {
		return (proximityUuid == null || proximityUuid.equalsIgnoreCase(iBeacon.getProximityUuid()))
				&& (major == null || major == iBeacon.getMajor())
				&& (minor == null || minor == iBeacon.getMinor());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Region && uniqueId.equals(((Region) other).uniqueId);
	}

	@Override
	public int hashCode() {
		return uniqueId.hashCode();
	}
}
