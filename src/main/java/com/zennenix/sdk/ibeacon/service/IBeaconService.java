package com.zennenix.sdk.ibeacon.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;

import brarerex.BleScanCallback;
import brarerex.IBeaconServiceHandler;
import brarerex.StartScanTask;
import brarerex.StopScanTask;

import com.zennenix.sdk.bluetooth.BluetoothCrashResolver;
import com.zennenix.sdk.ibeacon.IBeacon;
import com.zennenix.sdk.ibeacon.Region;
import com.zennenix.sdk.ibeacon.client.RangedIBeacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Scans in cycles while any region is ranged or monitored, and reports each ranged region the beacons
 * of each scan. Everything but processIBeaconFromScan runs on the main thread.
 */
public class IBeaconService extends Service {
	public BluetoothCrashResolver bluetoothCrashResolver;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LeScanCallback leScanCallback = new BleScanCallback(this);
	private final Map<Region, Callback> rangedRegions = new HashMap<Region, Callback>();
	private final Map<Region, Callback> monitoredRegions = new HashMap<Region, Callback>();
	private final Map<IBeacon, RangedIBeacon> trackedBeacons = new HashMap<IBeacon, RangedIBeacon>();
	private long scanPeriod = 1100;
	private long betweenScanPeriod = 0;
	private long scanStartTime;
	private boolean scanning;
	private boolean cycling;

	@Override
	public void onCreate() {
		bluetoothCrashResolver = new BluetoothCrashResolver(this);
		bluetoothCrashResolver.start();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		scanLeDevice(false);
		bluetoothCrashResolver.stop();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Messenger(new IBeaconServiceHandler(this)).getBinder();
	}

	public void startRangingBeaconsInRegion(Region region, Callback callback) {
		rangedRegions.put(region, callback);
		startCycle();
	}

	public void stopRangingBeaconsInRegion(Region region) {
		rangedRegions.remove(region);
	}

	public void startMonitoringBeaconsInRegion(Region region, Callback callback) {
		monitoredRegions.put(region, callback);
		startCycle();
	}

	public void stopMonitoringBeaconsInRegion(Region region) {
		monitoredRegions.remove(region);
	}

	public void setScanPeriods(long scanPeriod, long betweenScanPeriod) {
		this.scanPeriod = scanPeriod;
		this.betweenScanPeriod = betweenScanPeriod;
	}

	public LeScanCallback getLeScanCallback() {
		return leScanCallback;
	}

	private void startCycle() {
		if (!cycling) {
			scanLeDevice(true);
		}
	}

	/**
	 * true starts a scan if any region is ranged or monitored, and a StopScanTask that ends it; false
	 * stops the scan.
	 */
	public void scanLeDevice(boolean enable) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!enable) {
			if (scanning) {
				scanning = false;
				adapter.stopLeScan(leScanCallback);
			}
			return;
		}
		cycling = !rangedRegions.isEmpty() || !monitoredRegions.isEmpty();
		if (cycling && !scanning) {
			scanning = true;
			scanStartTime = SystemClock.elapsedRealtime();
			adapter.startLeScan(leScanCallback);
			handler.post(new StopScanTask(this));
		}
	}

	/**
	 * Ends the scan once the scan period is over, else checks again then; after the scan, reports and
	 * starts the next scan after the between-scan period.
	 */
	public void scheduleScanStop() {
		long remaining = scanStartTime + scanPeriod - SystemClock.elapsedRealtime();
		if (remaining > 0) {
			handler.postDelayed(new StopScanTask(this), remaining);
			return;
		}
		scanLeDevice(false);
		reportRanges();
		handler.postDelayed(new StartScanTask(this), betweenScanPeriod);
	}

	/**
	 * Called on a background thread for each iBeacon sighting.
	 */
	public void processIBeaconFromScan(IBeacon iBeacon) {
		synchronized (trackedBeacons) {
			RangedIBeacon ranged = trackedBeacons.get(iBeacon);
			if (ranged == null) {
				trackedBeacons.put(iBeacon, new RangedIBeacon(iBeacon));
			} else {
				ranged.addMeasurement(iBeacon);
			}
		}
	}

	/**
	 * Gives every ranged region the beacons of this scan that match it, an empty list when none did;
	 * beacons not seen in this scan are forgotten.
	 */
	private void reportRanges() {
		ArrayList<IBeacon> seen = new ArrayList<IBeacon>();
		synchronized (trackedBeacons) {
			for (Iterator<RangedIBeacon> it = trackedBeacons.values().iterator(); it.hasNext();) {
				IBeacon iBeacon = it.next().takeSmoothedIBeacon();
				if (iBeacon == null) {
					it.remove();
				} else {
					seen.add(iBeacon);
				}
			}
		}
		for (Map.Entry<Region, Callback> entry : rangedRegions.entrySet()) {
			ArrayList<IBeacon> matching = new ArrayList<IBeacon>();
			for (IBeacon iBeacon : seen) {
				if (entry.getKey().matches(iBeacon)) {
					matching.add(iBeacon);
				}
			}
			entry.getValue().call(this, entry.getKey(), matching);
		}
	}
}
