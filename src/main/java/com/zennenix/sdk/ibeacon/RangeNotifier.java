/*
 * Receives the beacons of one scan that match a ranged region; the collection may be empty.
 */
package com.zennenix.sdk.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
	void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
