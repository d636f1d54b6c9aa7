/*
 * Client side of the beacon service. Each consumer binds through one shared connection, and
 * ranging requests go to the service as Messages carrying a StartRMData with the region, this
 * package's name and the current scan periods. Ranged regions are tracked locally so unBind can
 * stop them all. Results come back by broadcast to RangeReceiver, which reads rangeNotifier from
 * this singleton.
 */
package com.zennenix.sdk.ibeacon;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import brarerex.BeaconServiceConnection;
import brarerex.ConsumerState;

import com.zennenix.sdk.ibeacon.service.IBeaconService;
import com.zennenix.sdk.ibeacon.service.StartRMData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app's side of the beacon service: binds consumers to it and sends it ranging requests.
 */
public class IBeaconManager {
	/**
	 * One manager per process, tied to the package name of whichever context first asks for it.
	 */
	private static IBeaconManager client;

	/**
	 * send throws RemoteException while this is null; unBind resets it once the last consumer is
	 * gone.
	 */
	public Messenger serviceMessenger;
	public final Map<IBeaconConsumer, ConsumerState> consumers = new HashMap<IBeaconConsumer, ConsumerState>();
	RangeNotifier rangeNotifier;
	private final String packageName;
	private final BeaconServiceConnection connection = new BeaconServiceConnection(this);
	private final Set<Region> rangedRegions = new HashSet<Region>();
	/**
	 * Copied into every request, so changes take effect only for regions started or stopped
	 * afterwards.
	 */
	private long scanPeriod = 1100;
	private long betweenScanPeriod = 0;

	private IBeaconManager(String packageName) {
		this.packageName = packageName;
	}

	public static synchronized IBeaconManager getInstanceForApplication(Context context) {
		if (client == null) {
			client = new IBeaconManager(context.getPackageName());
		}
		return client;
	}

	public void setForegroundScanPeriod(long scanPeriod) {
		this.scanPeriod = scanPeriod;
	}

	public void setForegroundBetweenScanPeriod(long betweenScanPeriod) {
		this.betweenScanPeriod = betweenScanPeriod;
	}

	public void setRangeNotifier(RangeNotifier rangeNotifier) {
		this.rangeNotifier = rangeNotifier;
	}

	public void bind(IBeaconConsumer consumer) {
		synchronized (consumers) {
			// A consumer that is already bound is ignored, so repeated calls bind it only once.
			if (consumers.containsKey(consumer)) {
				return;
			}
			consumers.put(consumer, new ConsumerState(this));
			consumer.bindService(new Intent(consumer.getApplicationContext(), IBeaconService.class), connection,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Stops every range this manager started, then unbinds the consumer.
	 */
	public void unBind(IBeaconConsumer consumer) {
		synchronized (consumers) {
			if (consumers.remove(consumer) == null) {
				return;
			}
			// Iterates over a copy because stopRangingBeaconsInRegion removes from rangedRegions.
			// A failed stop is logged and the remaining regions are still stopped.
			for (Region region : new ArrayList<Region>(rangedRegions)) {
				try {
					stopRangingBeaconsInRegion(region);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			consumer.unbindService(connection);
			if (consumers.isEmpty()) {
				serviceMessenger = null;
			}
		}
	}

	public void startRangingBeaconsInRegion(Region region) throws RemoteException {
		// The region is recorded only after the send succeeds.
		send(2, region);
		rangedRegions.add(region);
	}

	public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
		// Forgotten before sending, so it is gone locally even if send throws.
		rangedRegions.remove(region);
		send(3, region);
	}

	private void send(int code, Region region) throws RemoteException {
		if (serviceMessenger == null) {
			throw new RemoteException("The IBeaconManager is not bound to the service");
		}
		Message message = Message.obtain(null, code);
		message.obj = new StartRMData(region, packageName, scanPeriod, betweenScanPeriod);
		serviceMessenger.send(message);
	}
}
