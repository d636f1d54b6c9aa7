/*
 * Checked exception carrying only a message, handed to IBeaconDataNotifier.
 */
package com.zennenix.sdk.ibeacon.client;

public class DataProviderException extends Exception {
	public DataProviderException(String message) {
		super(message);
	}
}
