/*
 * Holds the Location last passed to setLocation, which is null until one is set.
 */
package com.zennenix.sdk.util;

import android.location.Location;

public class LocationUtil {
	private Location location;

	public void setLocation(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}
}
