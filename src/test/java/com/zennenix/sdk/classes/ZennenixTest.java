/*
 * Runs the Zennenix service under Robolectric against ZennenixServer, from the host's start intent
 * through init, beacon sightings, event and exit reports, and the notifications built from server
 * templates. Each test resets static state first and starts the service through start or
 * startZennenix. It drives scans with advertise and scanCycle and reads the recorded request
 * bodies per path from the server. The tests also cover when init is skipped or repeated, the
 * stored access token and timestamp, and the repeating alarm. One test connects over TLS to a
 * server whose certificate is not accepted.
 */
package com.zennenix.sdk.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.ZennenixExample.UUID;
import static standin.ZennenixExample.advertise;
import static standin.ZennenixExample.scanCycle;
import static standin.ZennenixExample.settle;
import static standin.ZennenixExample.startZennenix;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import brarerex.ZennenixInitResultHandler;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zennenix.sdk.R;
import com.zennenix.sdk.TestState;
import com.zennenix.sdk.models.ZennenixInitModel;
import com.zennenix.sdk.models.ZennenixTemplateModel;
import com.zennenix.sdk.util.ZennenixConnection;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.ZennenixExample;
import standin.ZennenixServer;

@RunWith(RobolectricTestRunner.class)
public class ZennenixTest {
	/**
	 * These are the request paths whose recorded bodies the tests count and parse.
	 */
	private static final String INIT = "/web/initClient.do";
	private static final String EVENT = "/web/eventClient.do";
	private static final String EXIT = "/web/exitEventClient.do";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Alarms are read through Robolectric's shadow to check their interval and their saved intent.
	 */
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	@Before
	public void reset() throws Exception {
		TestState.reset();
	}

	private ServiceController<Zennenix> start(Intent intent) throws Exception {
		ZennenixExample.handBeaconBinder();
		// Start ids begin at 1 here. Tests that deliver further intents continue with 2, 3 and so
		// on.
		ServiceController<Zennenix> service = Robolectric.buildService(Zennenix.class, intent).create().startCommand(0, 1);
		settle();
		return service;
	}

	private Intent hostIntent(String optionalKey) {
		// The app key is fixed. The optional key may be null, which the tests use for a host that
		// sets none.
		return new Intent(app, Zennenix.class).putExtra(ZennenixInstance.EXTRA_APP_KEY, "demo-app-key")
				.putExtra(ZennenixInstance.EXTRA_OPTIONAL_KEY, optionalKey);
	}

	private static JsonObject json(String body) {
		return JsonParser.parseString(body).getAsJsonObject();
	}

	/** Runs scan cycles, the beacon 1-1 advertising in each while it is present, until the server gets a path. */
	private static int cyclesUntil(String path, boolean present) throws Exception {
		// Counting from the bodies already recorded lets a second call measure only the gap since
		// the last report.
		int before = ZennenixServer.bodies(path).size();
		// Returns the 1-based cycle in which a new body reached the path, or -1 if none arrives
		// within 60 cycles.
		for (int cycle = 1; cycle <= 60; cycle++) {
			if (present) {
				// Advertising before each cycle keeps the beacon in sight. With present set to
				// false it stops being seen.
				advertise(UUID, 1, 1, -60);
			}
			scanCycle();
			if (ZennenixServer.bodies(path).size() > before) {
				return cycle;
			}
		}
		return -1;
	}

	@Test
	public void hostStartPostsInitAndTheAlarmKeepsItsParams() throws Exception {
		ServiceController<Zennenix> service = start(hostIntent(null));
		// Before Bluetooth is enabled, this start posts no init but still schedules an alarm that
		// repeats every 60000 ms.
		assertTrue(ZennenixServer.bodies(INIT).isEmpty());
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(60000, alarm.getIntervalMs());
		Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
		// The alarm's intent has no extras, so the app key in the later init must come from what
		// the service kept from the first start.
		assertNull(alarmIntent.getExtras());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Delivering the alarm's own intent as start id 2, now with Bluetooth on, posts the init
		// with the host's app key.
		service.withIntent(alarmIntent).startCommand(0, 2);
		settle();
		assertEquals("demo-app-key", json(ZennenixServer.bodies(INIT).get(0)).get("appKey").getAsString());
	}

	@Test
	public void intentWithoutAppKeySendsNothing() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// An intent with no app key posts nothing, even with Bluetooth on.
		start(new Intent(app, Zennenix.class));
		assertTrue(ZennenixServer.requests().isEmpty());
	}

	@Test
	@Config(qualifiers = "large")
	public void onATabletNothingStarts() throws Exception {
		// The large screen qualifier makes the service stop itself without posting anything or
		// scheduling an alarm.
		ServiceController<Zennenix> service = startZennenix("demo-app-key");
		assertTrue(ZennenixServer.requests().isEmpty());
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void initAnswerStoresTokenAppliesIntervalsAndStartsScanning() throws Exception {
		startZennenix("demo-app-key");
		// The init answer's access token and the time of this init are stored in these shared
		// preferences.
		SharedPreferences prefs = app.getSharedPreferences("ZENNENIX_SHARED_PARAMS", Context.MODE_PRIVATE);
		assertEquals(ZennenixInstance.sharedInstance().getInitParams().getAccessToken(), prefs.getString("ZENNENIX_ACCESS_TOKEN", ""));
		assertTrue(prefs.contains("ZENNENIX_TIMESTAMP_LAST_INIT"));
		// After init the alarm interval changes from the 60000 ms used before it to 120000 ms.
		assertEquals(120000, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
		// A Bluetooth LE scan callback is registered once init succeeds.
		assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void refusedInitCancelsTheAlarmAndStops() throws Exception {
		// An app key the server refuses gets one init. The alarm is then cancelled and the service
		// stops.
		ServiceController<Zennenix> service = startZennenix("unknown-key");
		assertEquals(1, ZennenixServer.bodies(INIT).size());
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void unparsableInitAnswerStopsAndKeepsTheParams() throws Exception {
		ServiceController<Zennenix> service = startZennenix("demo-app-key");
		ZennenixInitModel params = ZennenixInstance.sharedInstance().getInitParams();
		// Passing the init handler a non-JSON body keeps the earlier params as the same object. It
		// still cancels the alarm and stops the service.
		new ZennenixInitResultHandler(service.get()).result("<html>502 Bad Gateway</html>");
		settle();
		assertSame(params, ZennenixInstance.sharedInstance().getInitParams());
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void firstSightingOfAListedBeaconIsReported() throws Exception {
		startZennenix("demo-app-key");
		// Wi-Fi is made the active network with its type name set by reflection. The report
		// carries it in lower case as "wifi".
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		advertise(UUID, 1, 1, -60);
		// A beacon with a different UUID is advertised in the same cycle but must not appear in
		// the report.
		advertise("11111111-2222-3333-4444-555555555555", 9, 9, -60);
		scanCycle();
		List<String> events = ZennenixServer.bodies(EVENT);
		assertEquals(1, events.size());
		JsonObject event = json(events.get(0));
		assertEquals(ZennenixInstance.sharedInstance().getInitParams().getAccessToken(), event.get("accessToken").getAsString());
		// With no location known, latitude and longitude go out as 0.0. Battery is sent as -1, the
		// level IBeacon gives.
		assertEquals("0.0", event.get("latitude").getAsString());
		assertEquals("0.0", event.get("longitude").getAsString());
		assertEquals("wifi", event.get("networkStatus").getAsString());
		assertEquals(1, event.getAsJsonArray("devices").size());
		JsonObject device = event.getAsJsonArray("devices").get(0).getAsJsonObject();
		assertEquals("1-1", device.get("majorMinor").getAsString());
		assertEquals("-1", device.get("battery").getAsString());
		assertTrue(device.has("rssi") && device.has("distance") && device.has("proximity"));
		// Reporting leaves exactly one scan callback registered.
		assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
	}

	@Test
	public void searchAndExitIntervalsPaceTheReports() throws Exception {
		startZennenix("demo-app-key");
		// The first sighting is reported in the very first cycle.
		assertEquals(1, cyclesUntil(EVENT, true));
		// search interval 60 s, 1.5 s a cycle: the report repeats after 40 cycles, not before
		assertEquals(40, cyclesUntil(EVENT, true), 1);
		int gone = cyclesUntil(EXIT, false);
		// exit interval 30 s: the exit goes out between 30 and 60 s after the beacon left
		assertTrue("exit after " + gone + " cycles", gone > 20 && gone <= 41);
		JsonObject exit = json(ZennenixServer.bodies(EXIT).get(0));
		// The exit report names the beacon by major-minor and carries the access token.
		assertEquals("1-1", exit.get("majorMinor").getAsString());
		assertEquals(ZennenixInstance.sharedInstance().getInitParams().getAccessToken(), exit.get("accessToken").getAsString());
	}

	@Test
	public void serverTemplatesBecomeNotificationsAndSilentOnesReachTheHost() throws Exception {
		final List<String> results = new ArrayList<>();
		startZennenix("demo-app-key");
		// The host callback is set after start and before any sighting, so it catches the silent
		// template's result.
		ZennenixInstance.sharedInstance().setTemplateResult(new ZennenixInstance.ZennenixTemplateResult() {
			@Override
			public void zennenixTemplateResultCallback(String valueType, String value) {
				results.add(valueType + ":" + value);
			}
		});
		// Beacons 1-1 and 1-2 are seen in one cycle, and their templates come back together.
		advertise(UUID, 1, 1, -60);
		advertise(UUID, 1, 2, -60);
		scanCycle();
		List<String> texts = new ArrayList<>();
		for (Notification n : standin.ZennenixExample.notifications()) {
			// Each notification's tap intent shows its kind by its action. Push-only intents also
			// carry their single template, whose push text is appended for comparison.
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			ZennenixTemplateModel single = (ZennenixTemplateModel) tap.getSerializableExtra("com.zennenix.template.content.single");
			texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + "|" + tap.getAction() + (single == null ? "" : "|" + single.getPushText()));
			assertEquals("Zennenix", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			// Every notification uses the host app's label as its title, the app's icon as its
			// small icon, and the SDK's raw sound resource.
			assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
			assertTrue(n.sound.toString().endsWith("/" + R.raw.zennenix_notification));
		}
		// Sorting removes any dependence on the order in which notifications were posted.
		Collections.sort(texts);
		// each push-only notification opens its own template
		assertEquals("[2 notifications from Zennenix|com.zennenix.template.normal, Flash sale|com.zennenix.template.push|Flash sale, "
				+ "Last call|com.zennenix.template.push|Last call]", texts.toString());
		// The silent template gets no notification of its own. Its value is posted to
		// notifyClient.do and passed to the host callback as silent:silent-value.
		assertEquals("silent-value", json(ZennenixServer.bodies("/web/notifyClient.do").get(0)).get("actionValue").getAsString());
		assertEquals("[silent:silent-value]", results.toString());
	}

	@Test
	public void anAppLabelGivenAsTextTitlesTheNotifications() throws Exception {
		// With labelRes 0 the label comes from nonLocalizedLabel, and both the title and the
		// summary text use it.
		app.getApplicationInfo().labelRes = 0;
		app.getApplicationInfo().nonLocalizedLabel = "Host app";
		startZennenix("demo-app-key");
		advertise(UUID, 1, 1, -60);
		scanCycle();
		Notification n = standin.ZennenixExample.notifications().get(0);
		assertEquals("Host app", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("2 notifications from Host app", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void withoutBluetoothHardwareTheServiceStartsAndPostsNoInit() throws Exception {
		// With no Bluetooth hardware, the service neither posts an init nor stops itself.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ServiceController<Zennenix> service = start(hostIntent(null));
		assertTrue(ZennenixServer.requests().isEmpty());
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void initIsReusedFor48HoursAndRenewedOnANewOptionalKey() throws Exception {
		ServiceController<Zennenix> service = startZennenix("demo-app-key");
		SharedPreferences prefs = app.getSharedPreferences("ZENNENIX_SHARED_PARAMS", Context.MODE_PRIVATE);
		// The stored time counts hours: an init 47 hours back is reused, while one 48 hours back
		// is renewed.
		long hour = prefs.getLong("ZENNENIX_TIMESTAMP_LAST_INIT", -1);
		prefs.edit().putLong("ZENNENIX_TIMESTAMP_LAST_INIT", hour - 47).commit();
		service.withIntent(hostIntent(null)).startCommand(0, 2);
		settle();
		assertEquals(1, ZennenixServer.bodies(INIT).size());
		prefs.edit().putLong("ZENNENIX_TIMESTAMP_LAST_INIT", hour - 48).commit();
		service.withIntent(hostIntent(null)).startCommand(0, 3);
		settle();
		assertEquals(2, ZennenixServer.bodies(INIT).size());

		prefs.edit().putLong("ZENNENIX_TIMESTAMP_LAST_INIT", hour - 1).commit();
		// Even one hour after an init, a different optional key forces a new init, and that init
		// carries the key.
		service.withIntent(hostIntent("segment-a")).startCommand(0, 4);
		settle();
		assertEquals("segment-a", json(ZennenixServer.bodies(INIT).get(2)).get("optionalKey").getAsString());
		prefs.edit().putLong("ZENNENIX_TIMESTAMP_LAST_INIT", hour - 1).commit();
		// Repeating the same optional key within 48 hours posts nothing, so the count stays at 3.
		service.withIntent(hostIntent("segment-a")).startCommand(0, 5);
		settle();
		assertEquals(3, ZennenixServer.bodies(INIT).size());
	}

	@Test
	public void appStateCheckTellsForeground() throws Exception {
		// By default the app counts as foreground. Once its only process is set to background
		// importance, the check returns false.
		assertTrue(new ZennenixAppStateCheck().execute(app).get());
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
		assertFalse(new ZennenixAppStateCheck().execute(app).get());
	}

	@Test
	public void httpsRefusesAnUntrustedCertificate() throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		// The server's certificate comes from untrusted.p12, loaded through ZennenixServer.tls.
		server.setHttpsConfigurator(new HttpsConfigurator(ZennenixServer.tls(getClass().getResourceAsStream("/untrusted.p12"))));
		final List<String> reached = new ArrayList<>();
		server.createContext("/", exchange -> {
			reached.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(200, -1);
		});
		server.start();
		final String[] answer = {"none"};
		// ZennenixConnection is pointed straight at this server so that its own HTTPS setup is the
		// one exercised.
		new ZennenixConnection("https://localhost:" + server.getAddress().getPort() + "/web/initClient.do", "{}",
				new ZennenixConnection.ZennenixConnectionResult() {
					@Override
					public void result(String json) {
						answer[0] = json;
					}
				}).execute();
		settle();
		server.stop(0);
		// The request never reaches the handler, and the callback receives null.
		assertNull(answer[0]);
		assertTrue(reached.isEmpty());
	}
}
