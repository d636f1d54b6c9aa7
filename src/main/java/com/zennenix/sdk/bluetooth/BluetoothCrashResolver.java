package com.zennenix.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;

import brarerex.BluetoothStateReceiver;
import brarerex.CancelDiscoveryTask;

import java.util.HashSet;
import java.util.Set;

/**
 * Recovers the Bluetooth stack of Android 4.4 from its crash: the stack restarts itself (off, then on
 * within 600 ms), or it crashes once it has seen more distinct devices than it holds. A recovery runs
 * a discovery, which brings LE scanning back.
 */
public class BluetoothCrashResolver {
	/**
	 * The number of distinct device addresses the Bluetooth stack is known to hold; it crashes past it.
	 */
	public static final int MAX_DISTINCT_DEVICES = 1990;

	public boolean recoveryInProgress;
	public boolean discoveryStartConfirmed;
	public long lastBluetoothOffTime;
	public long lastBluetoothTurningOnTime;

	private final Context context;
	private final BluetoothStateReceiver receiver = new BluetoothStateReceiver(this);
	private final Set<String> distinctDevices = new HashSet<String>();

	public BluetoothCrashResolver(Context context) {
		this.context = context;
	}

	public void start() {
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(receiver, filter);
	}

	public void stop() {
		context.unregisterReceiver(receiver);
	}

	public void crashDetected() {
		startRecovery();
	}

	/**
	 * Called on a background thread for every scan result; past MAX_DISTINCT_DEVICES it stops the LE scan
	 * (the next scan cycle restarts it) and starts a recovery.
	 */
	public void notifyScannedDevice(BluetoothDevice device, LeScanCallback callback) {
		synchronized (distinctDevices) {
			distinctDevices.add(device.getAddress());
			if (distinctDevices.size() <= MAX_DISTINCT_DEVICES) {
				return;
			}
		}
		BluetoothAdapter.getDefaultAdapter().stopLeScan(callback);
		startRecovery();
	}

	public void finishRecovery() {
		recoveryInProgress = false;
	}

	private synchronized void startRecovery() {
		if (recoveryInProgress) {
			return;
		}
		recoveryInProgress = true;
		discoveryStartConfirmed = false;
		synchronized (distinctDevices) {
			distinctDevices.clear();
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isDiscovering()) {
			adapter.startDiscovery();
		}
		// Not the serial executor: the task sleeps 5 s, and scan results queue there.
		new CancelDiscoveryTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
