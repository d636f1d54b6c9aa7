package com.zennenix.sdk.ibeacon;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * One sighting of an iBeacon. Serializable: ranging results travel to the app in an Intent.
 */
public class IBeacon implements Serializable {
	public static final int PROXIMITY_UNKNOWN = 0;
	public static final int PROXIMITY_IMMEDIATE = 1;
	public static final int PROXIMITY_NEAR = 2;
	public static final int PROXIMITY_FAR = 3;

	private final String proximityUuid;
	private final int major;
	private final int minor;
	private final int txPower;
	private final int rssi;

	private IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.txPower = txPower;
		this.rssi = rssi;
	}

	/**
	 * The same beacon with another RSSI.
	 */
	public IBeacon(IBeacon sighting, int rssi) {
		this(sighting.proximityUuid, sighting.major, sighting.minor, sighting.txPower, rssi);
	}

	/**
	 * Reads the iBeacon frame of an advertisement: a manufacturer-specific structure (type 0xFF) whose
	 * data, after the 2-byte company id, is 0x02 0x15, a 16-byte UUID, a 2-byte major, a 2-byte minor and
	 * the signed measured power at 1 m. Null for any other record.
	 */
	public static IBeacon fromScanData(byte[] scanData, int rssi, BluetoothDevice device) {
		int i = 0;
		while (i < scanData.length) {
			int length = scanData[i] & 0xff;
			if (length == 0 || i + length >= scanData.length) {
				return null;
			}
			if (length >= 26 && (scanData[i + 1] & 0xff) == 0xff && scanData[i + 4] == 0x02 && scanData[i + 5] == 0x15) {
				ByteBuffer frame = ByteBuffer.wrap(scanData, i + 6, 21);
				String uuid = new UUID(frame.getLong(), frame.getLong()).toString();
				int major = frame.getShort() & 0xffff;
				int minor = frame.getShort() & 0xffff;
				return new IBeacon(uuid, major, minor, frame.get(), rssi);
			}
			i += length + 1;
		}
		return null;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getRssi() {
		return rssi;
	}

	/**
	 * Distance in metres by the free-space path loss model: the signal falls 20 dB for each tenfold
	 * distance from the measured power at 1 m. -1 when the RSSI or the measured power is no reading.
	 */
	public double getAccuracy() {
		if (rssi >= 0 || txPower >= 0) {
			return -1;
		}
		return Math.pow(10, (txPower - rssi) / 20.0);
	}

	/**
	 * Immediate under 0.5 m, near under 4 m, far beyond.
	 */
	public int getProximity() {
		double accuracy = getAccuracy();
		if (accuracy < 0) {
			return PROXIMITY_UNKNOWN;
		}
		if (accuracy < 0.5) {
			return PROXIMITY_IMMEDIATE;
		}
		return accuracy < 4 ? PROXIMITY_NEAR : PROXIMITY_FAR;
	}

	/**
	 * An iBeacon frame carries no battery level.
	 */
	public int getBatteryLevel() {
		return -1;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof IBeacon)) {
			return false;
		}
		IBeacon that = (IBeacon) other;
		return proximityUuid.equals(that.proximityUuid) && major == that.major && minor == that.minor;
	}

	@Override
	public int hashCode() {
		return (proximityUuid.hashCode() * 31 + major) * 31 + minor;
	}
}
