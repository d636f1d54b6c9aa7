package com.zennenix.sdk.ibeacon.client;

import android.os.SystemClock;

import brarerex.BeaconRangeEntry;

import com.zennenix.sdk.ibeacon.IBeacon;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A beacon being ranged: its last sighting and its recent RSSI samples.
 */
public class RangedIBeacon {
	/**
	 * Samples older than this no longer count; the latest always does.
	 */
	private static final long SAMPLE_LIFETIME = 20000;

	private final ArrayList<BeaconRangeEntry> samples = new ArrayList<BeaconRangeEntry>();
	private IBeacon iBeacon;
	private boolean seen;

	public RangedIBeacon(IBeacon iBeacon) {
		addMeasurement(iBeacon);
	}

	public synchronized void addMeasurement(IBeacon iBeacon) {
		this.iBeacon = iBeacon;
		seen = true;
		BeaconRangeEntry sample = new BeaconRangeEntry(this);
		sample.rssi = iBeacon.getRssi();
		sample.timestamp = SystemClock.elapsedRealtime();
		samples.add(sample);
	}

	/**
	 * The last sighting with its RSSI smoothed: the mean of the recent samples without the highest and
	 * the lowest tenth. Null when the beacon was not seen since the previous call.
	 */
	@SuppressWarnings("unchecked")
	public synchronized IBeacon takeSmoothedIBeacon() {
		if (!seen) {
			return null;
		}
		seen = false;
		long oldest = SystemClock.elapsedRealtime() - SAMPLE_LIFETIME;
		while (samples.size() > 1 && samples.get(0).timestamp < oldest) {
			samples.remove(0);
		}
		ArrayList<BeaconRangeEntry> sorted = new ArrayList<BeaconRangeEntry>(samples);
		Collections.sort(sorted);
		int cut = sorted.size() / 10;
		long sum = 0;
		for (int i = cut; i < sorted.size() - cut; i++) {
			sum += sorted.get(i).rssi;
		}
		return new IBeacon(iBeacon, Math.round((float) sum / (sorted.size() - 2 * cut)));
	}
}
