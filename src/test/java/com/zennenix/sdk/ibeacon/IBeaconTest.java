/*
 * Tests iBeacon parsing, distance and proximity, region matching, and the range notifier's
 * per-cycle reports. They also cover the service's Bluetooth crash recovery and the null data
 * factory. Adverts are built with iBeaconRecord and fed through advertise and scanCycle, and
 * static state is reset before each test.
 */
package com.zennenix.sdk.ibeacon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.ZennenixExample.*;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.zennenix.sdk.TestState;
import com.zennenix.sdk.bluetooth.BluetoothCrashResolver;
import com.zennenix.sdk.classes.Zennenix;
import com.zennenix.sdk.ibeacon.client.DataProviderException;
import com.zennenix.sdk.ibeacon.client.NullIBeaconDataFactory;
import com.zennenix.sdk.ibeacon.service.IBeaconService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class IBeaconTest {
	@Before
	public void reset() {
		TestState.reset();
	}

	/**
	 * Builds a record for beacon 1-2 of UUID, with the rssi and measured power chosen by the
	 * caller.
	 */
	static IBeacon seen(int rssi, int txPower) {
		return IBeacon.fromScanData(iBeaconRecord(UUID, 1, 2, txPower), rssi, null);
	}

	@Test
	public void eachScanReportsItsBeaconsOnceSmoothedAndAnEmptyListWhenNoneUntilUnbound() throws Exception {
		ServiceController<Zennenix> zennenix = startZennenix("demo-app-key");
		List<List<IBeacon>> reports = new ArrayList<>();
		IBeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication())
				.setRangeNotifier((iBeacons, region) -> reports.add(new ArrayList<>(iBeacons)));
		advertise(UUID, 1, 1, -60);
		advertise(UUID, 1, 1, -70);
		advertise(UUID, 1, 2, -75);
		// The first cycle gets two adverts of 1-1, at -60 and -70, and one of 1-2 at -75. The
		// second cycle gets none.
		settle();
		scanCycle();
		scanCycle();
		assertEquals(2, reports.size());
		assertEquals(2, reports.get(0).size());
		for (IBeacon b : reports.get(0)) {
			// Readings within a cycle are averaged, so 1-1 gives (-60 + -70) / 2 = -65, while 1-2
			// keeps its single -75.
			assertEquals(b.getMinor() == 1 ? -65 : -75, b.getRssi());
		}
		// A cycle with no adverts still reports, with an empty list.
		assertTrue(reports.get(1).isEmpty());
		// Destroying the service unbinds the manager, after which no scan callback is left.
		zennenix.destroy();
		scanCycle();
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void readsAnIBeaconAdvertisement() {
		IBeacon b = IBeacon.fromScanData(iBeaconRecord(UUID.toUpperCase(), 1, 65535, -59), -59, null);
		// An upper-case UUID in the record is read back equal to UUID, and minor 65535 is read as
		// an unsigned 16-bit value.
		assertEquals(UUID, b.getProximityUuid());
		assertEquals(1, b.getMajor());
		assertEquals(65535, b.getMinor());
		assertEquals(-59, b.getRssi());
		// An rssi equal to the measured power puts the beacon at 1.0 m, which counts as near.
		assertEquals(1.0, b.getAccuracy(), 1e-9);
		assertEquals(IBeacon.PROXIMITY_NEAR, b.getProximity());
		assertEquals(-1, b.getBatteryLevel());
		IBeacon again = IBeacon.fromScanData(iBeaconRecord(UUID, 1, 65535, -59), -80, null);
		// Equality and hash ignore rssi, so the same beacon heard at -80 is equal, while one with
		// a different minor is not.
		assertEquals(b, again);
		assertEquals(b.hashCode(), again.hashCode());
		assertNotEquals(b, seen(-59, -59));
	}

	@Test
	public void parsingRules() {
		byte[] record = iBeaconRecord(UUID, 1, 2, -59);
		// A record with only flags, one cut to 29 bytes, and one with byte 8 changed are all
		// rejected with null.
		assertNull(IBeacon.fromScanData(new byte[] {2, 1, 6, 0}, -59, null));
		assertNull(IBeacon.fromScanData(Arrays.copyOf(record, 29), -59, null));
		record[8] = 0x16;
		assertNull(IBeacon.fromScanData(record, -59, null));
		// A negative measured power: -100 dBm at 1 m heard at -80 dBm is 0.1 m away.
		assertEquals(0.1, seen(-80, -100).getAccuracy(), 1e-9);
		assertEquals(IBeacon.PROXIMITY_IMMEDIATE, seen(-80, -100).getProximity());
		// With measured power -59, -70 dBm is near and -79 dBm is far. An rssi of 0 gives accuracy
		// -1 and unknown proximity.
		assertEquals(IBeacon.PROXIMITY_NEAR, seen(-70, -59).getProximity());
		assertEquals(IBeacon.PROXIMITY_FAR, seen(-79, -59).getProximity());
		assertEquals(-1, seen(0, -59).getAccuracy(), 0);
		assertEquals(IBeacon.PROXIMITY_UNKNOWN, seen(0, -59).getProximity());
	}

	@Test
	public void regionMatching() {
		IBeacon b = seen(-59, -59);
		// Null fields match anything and the UUID is compared without regard to case. A region
		// matches only when every given field agrees.
		assertTrue(new Region("all", null, null, null).matches(b));
		assertTrue(new Region("r", UUID.toUpperCase(), 1, 2).matches(b));
		assertFalse(new Region("r", "00000000-0000-0000-0000-000000000000", null, null).matches(b));
		assertFalse(new Region("r", UUID, 2, null).matches(b));
		assertFalse(new Region("r", null, 1, 3).matches(b));
	}

	@Test
	public void recoversFromABluetoothCrash() throws Exception {
		ServiceController<IBeaconService> service = Robolectric.buildService(IBeaconService.class).create();
		BluetoothCrashResolver resolver = service.get().bluetoothCrashResolver;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Application app = RuntimeEnvironment.getApplication();
		// Three state broadcasts, off, turning on, then on, start a recovery that runs discovery.
		for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}) {
			app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(resolver.recoveryInProgress && adapter.isDiscovering());
		// The discovery-finished broadcast ends the recovery.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(resolver.recoveryInProgress);
		// MAX_DISTINCT_DEVICES + 1 distinct addresses are notified, each built from the high and
		// low bytes of i. The check before each call shows that recovery starts only on the last
		// one.
		for (int i = 0; i <= BluetoothCrashResolver.MAX_DISTINCT_DEVICES; i++) {
			assertFalse(resolver.recoveryInProgress);
			resolver.notifyScannedDevice(adapter.getRemoteDevice(String.format("00:00:00:00:%02X:%02X", i >> 8, i & 0xff)),
					service.get().getLeScanCallback());
		}
		assertTrue(resolver.recoveryInProgress && adapter.isDiscovering());
		// No finished broadcast is sent this time. Discovery is polled every 100 ms for up to 7 s
		// and must end on its own.
		for (int i = 0; i < 70 && adapter.isDiscovering(); i++) {
			Thread.sleep(100);
		}
		assertFalse(adapter.isDiscovering());
		service.destroy();
	}

	@Test
	public void nullDataFactoryAnswersOnTheMainThreadWithNullDataAndAnException() {
		Object[] got = new Object[2];
		new NullIBeaconDataFactory().requestIBeaconData(seen(-59, -59), (iBeacon, data, e) -> {
			got[0] = data;
			got[1] = e;
		});
		// The callback does not run inside requestIBeaconData. It runs once the main looper is
		// idled, with null data and a DataProviderException.
		assertNull(got[1]);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(got[0]);
		assertTrue(got[1] instanceof DataProviderException);
	}
}
