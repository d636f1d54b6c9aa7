/*
 * Receives a beacon with its requested data, or an exception instead.
 */
package com.zennenix.sdk.ibeacon;

import com.zennenix.sdk.ibeacon.client.DataProviderException;

public interface IBeaconDataNotifier {
	void iBeaconDataUpdate(IBeacon iBeacon, Object data, DataProviderException exception);
}
