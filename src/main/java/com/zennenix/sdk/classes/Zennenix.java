/*
 * Runs as a started Android service that ranges nearby beacons and reports them to a remote API.
 * Each start, from the repeating alarm or an explicit start, either sends an init request when the
 * stored access token is missing or older than 48 hours, or binds the beacon manager. Ranging
 * results enter through sendBeaconDevice. Beacons with a configured UUID are kept in
 * activeDeviceSet; beacons that vanish move to missingDeviceSet with a timestamp, and an exit
 * request goes out once the exit interval passes. New beacons, or an elapsed search interval,
 * trigger a JSON event request, and sendPush turns the server's reply into local notifications.
 */
package com.zennenix.sdk.classes;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import brarerex.BeaconRangeListener;
import brarerex.ZennenixInitResultHandler;
import brarerex.ZennenixNoOpResultHandler;
import brarerex.ZennenixPushResultHandler;
import brarerex.ZennenixStopReceiver;
import brarerex.TemplateListTypeToken;

import com.zennenix.sdk.R;
import com.zennenix.sdk.activity.ZennenixMainActivity;
import com.zennenix.sdk.ibeacon.IBeacon;
import com.zennenix.sdk.ibeacon.IBeaconConsumer;
import com.zennenix.sdk.ibeacon.IBeaconManager;
import com.zennenix.sdk.ibeacon.Region;
import com.zennenix.sdk.models.ZennenixAPIParams;
import com.zennenix.sdk.models.ZennenixAction;
import com.zennenix.sdk.models.ZennenixInitModel;
import com.zennenix.sdk.models.ZennenixTemplateModel;
import com.zennenix.sdk.util.ZennenixConfig;
import com.zennenix.sdk.util.ZennenixConnection;
import com.zennenix.sdk.util.ZennenixConstant.ZennenixTemplateType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@TargetApi(18)
@SuppressLint("Registered")
public class Zennenix extends Service implements IBeaconConsumer{ 
	/**
	 * Created once, on the first startBeaconManager call; the scan periods are applied only at
	 * that moment.
	 */
	private IBeaconManager iBeaconManager;
	/**
	 * Set at the start of each sendBeaconDevice round and reused as the "went missing" timestamp
	 * and the exit-check reference for that round.
	 */
	private long timeNow;
	/**
	 * Updated when an event request is submitted; the search interval is measured from this time.
	 */
	private long lastEventClientCallTime;
	private long lastCheckMissingCallTime;
	/**
	 * Both scan periods are in milliseconds; the general, search and exit intervals are also kept
	 * in milliseconds after conversion.
	 */
	private long zennenixScanPeriod;
	private long zennenixBetweenScanPeriod;
	private long zennenixGeneralInterval;
	private long zennenixSearchInterval;
	private long zennenixExitInterval;
	
	/**
	 * Incremented for each push-only notification, so each one gets its own notification id and
	 * PendingIntent request code.
	 */
	private int notificationId = 0;
	/**
	 * Fixed id, so a new batch of normal templates replaces the previous batch notification.
	 */
	private final int notificationGroupId = 9999;
	
	/**
	 * Keyed by the major/minor string from ZennenixConfig.getMajorMinor, so a re-ranged beacon
	 * overwrites its older reading.
	 */
	private HashMap <String, IBeacon> activeDeviceSet;
	/**
	 * Maps each beacon that dropped out of the active set to the timeNow at which it went missing.
	 */
	private HashMap <IBeacon, Long> missingDeviceSet;
	/**
	 * Reset in onCreate and set only by startZennenix; handleStart stops the service while it is
	 * false.
	 */
	private static boolean startZennenix = false;
	private boolean didStartInitClient = false;
	public AlarmManager zennenixAlarm;
	/**
	 * Static, so the last seen optional key survives when the service is recreated within the same
	 * process.
	 */
	private static String initOptionalKey = "";
	/**
	 * Hours since the epoch of the last init, read from preferences by checkInitState.
	 */
	private long lastInitHour = 0;

	/**
	 * Returns null because the service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Returns true only when a non-empty access token is stored and the last init was fewer than
	 * 48 whole hours ago, for example last hour 480000 and now 480047 gives 47 and true, while
	 * 480048 gives false. It also caches lastInitHour, which handleStart then uses; lastInitHour
	 * is left unchanged when no token is stored.
	 */
	private boolean checkInitState(){
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("ZENNENIX_SHARED_PARAMS", MODE_PRIVATE);
		String accessToken = sharedPref.getString("ZENNENIX_ACCESS_TOKEN", "");
		boolean state = false;
		if (!accessToken.isEmpty()){
			lastInitHour = sharedPref.getLong("ZENNENIX_TIMESTAMP_LAST_INIT", 0);
			Long currentHour = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis());
			Long diffHours = currentHour - lastInitHour;
			if (diffHours < 48){
				state = true;
			}
		}
		return state;
	}
	
	@Override
	public void onCreate() {
		// Both timers start at creation, so the first event and exit checks wait a full interval.
		lastEventClientCallTime = System.currentTimeMillis();
		lastCheckMissingCallTime = lastEventClientCallTime;
		startZennenix = false;
		
		// Beacon work runs only on API 18 and above and on screens below the large size class;
		// otherwise startZennenix stays false and each start stops the service.
		if (android.os.Build.VERSION.SDK_INT	>= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 
				&& !isTablet(this)) {
			startZennenix();
		}
		// Registered whether or not scanning started, because onDestroy always unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(stopZennenixReceiver, new IntentFilter("BROADCAST_CHANGE_STATE_ZENNENIX"));
	}
	
	/**
	 * Sets the default intervals that apply until setZennenixIntervals receives server values. The
	 * device maps are created here, and the ranging methods dereference them without a null check.
	 */
	private void startZennenix(){
		startZennenix = true;
		zennenixGeneralInterval = 1 * 60000; // One min
		zennenixSearchInterval = 1 * 60000; // One min
		zennenixExitInterval = 1 * 30000; // 30 sec
		zennenixScanPeriod = 6600; // 6.6 sec
		zennenixBetweenScanPeriod = 400; // 0.4 sec
		// Scheduled before the maps are created; it only needs the general interval set above.
		startAlarmManager();
		activeDeviceSet = new HashMap<String, IBeacon>();
		missingDeviceSet = new HashMap<IBeacon, Long>();
	}
	
	@Override
	public void onDestroy() {
		// Unbinds the beacon manager before the service tears down, so ranging callbacks stop
		// arriving.
		stopBeaconManager();
		super.onDestroy();
		
		if (activeDeviceSet != null && !activeDeviceSet.isEmpty()){
			activeDeviceSet.clear();
		}
		
		if (missingDeviceSet != null && !missingDeviceSet.isEmpty()){
			missingDeviceSet.clear();
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopZennenixReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when the system restarts the sticky service; that restart is
		// stopped at once instead of being treated as a normal start.
		if (intent != null){
			handleStart(intent, startId);
		} else {
			this.stopSelf();
		}
		return START_STICKY;
	}
	
	/**
	 * On each start, this either sends an init request or restarts ranging, never both in the same
	 * pass. It re-reads the init state every time, so a token older than 48 hours forces a new
	 * init.
	 */
	private void handleStart(Intent intent, int startId){
		if (startZennenix){
			didStartInitClient = checkInitState();
			ZennenixInstance.sharedInstance().setContext(getApplicationContext());
			ZennenixInstance.sharedInstance().setIntent(intent);
			ZennenixInitModel item = ZennenixInstance.sharedInstance().getInitParams();
			ZennenixAPIParams params  = ZennenixInstance.sharedInstance().getParams();
			String currentOptionalKey = null;
			if (params != null){
				currentOptionalKey = ZennenixInstance.sharedInstance().getParams().getOptionalKey();
			}
			// A changed optional key forces a re-init once at least one minute has passed since
			// the last init. lastInitHour has hour precision, so the comparison uses the start of
			// that hour: hour 10 becomes minute 600, and at minute 630 the difference is 30, so
			// the init is redone.
			if (currentOptionalKey != null && !currentOptionalKey.isEmpty()){
				if (didStartInitClient){
					if (!currentOptionalKey.equals(initOptionalKey)){
						Long currentMinute = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis());
						Long lastInitMinute = TimeUnit.HOURS.toMinutes(lastInitHour);
						Long diffMinutes = currentMinute - lastInitMinute;
						if (diffMinutes >= 1){
							didStartInitClient = false;
						}
						initOptionalKey = currentOptionalKey;
					}
				} else if (!currentOptionalKey.equals(initOptionalKey)){
					initOptionalKey = currentOptionalKey;
				}				
			}
			// An init needs missing init params or a stale init, plus a network connection and an
			// enabled Bluetooth adapter. The return means this pass does not start ranging.
			if ((item == null || !didStartInitClient) && ZennenixInstance.sharedInstance().haveNetworkConnection()
					&& BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				try{
					initClientDo();
				} catch (Exception e){
					e.printStackTrace();
				}
				return;
			}
			// When init is not needed, ranging is restarted only while a network connection
			// exists.
			if (ZennenixInstance.sharedInstance().haveNetworkConnection()) {
				startBeaconManager();
			}
		} else {
			this.stopSelf();
		}
	}
	
	/**
	 * Sends the init request asynchronously; its result goes to a ZennenixInitResultHandler bound
	 * to this service. Nothing is sent when no API params are set.
	 */
	private void initClientDo(){
		String url = "https://sdk-api.example:8080/web/initClient.do";
		try {
			ZennenixInitResultHandler initHandler = new ZennenixInitResultHandler(this);
			ZennenixAPIParams params = ZennenixInstance.sharedInstance().getParams();
			if (params == null){
				return;
			}
			ZennenixConnection conn = new ZennenixConnection(url, params.getParams(), initHandler);
			conn.execute((Void)null, (Void)null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a local broadcast on the action that stopZennenixReceiver was registered for in
	 * onCreate, with the stop flag set.
	 */
	public void stopZennenix(){
		Intent i = new Intent("BROADCAST_CHANGE_STATE_ZENNENIX");
        i.putExtra("BROADCAST_STOP_ZENNENIX", true);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
	}
	
	/**
	 * The general, search and exit intervals arrive in seconds and are multiplied by 1000; the two
	 * scan periods are taken as milliseconds. Unparsable values fall back to the defaults, and a
	 * null item changes nothing. Scan periods only take effect when the beacon manager is first
	 * created.
	 */
	public final void setZennenixIntervals(ZennenixInitModel item){
		if (item != null){
			try {
				zennenixGeneralInterval = Long.parseLong(item.getGeneralInterval());
				zennenixGeneralInterval *=  1000; // milliseconds
				// Rearms the alarm only when the interval differs from the default already
				// scheduled and is above one second. For example, "120" gives 120000 ms, which
				// fires now and then every 120 s. The same request code and FLAG_UPDATE_CURRENT
				// make this replace the startAlarmManager alarm.
				if (zennenixGeneralInterval > 1000 && zennenixGeneralInterval != 60000) {
					Intent serviceIntent = new Intent(this, Zennenix.class);
					PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					if (zennenixAlarm == null){
						zennenixAlarm = (AlarmManager)getSystemService(Service.ALARM_SERVICE);
					}
					zennenixAlarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), zennenixGeneralInterval, pendingIntent);
				}
			} catch (NumberFormatException ex) {
				zennenixGeneralInterval = 60000;
				ex.printStackTrace();
			}
			try {
				zennenixSearchInterval = Long.parseLong(item.getSearchInterval());
				zennenixSearchInterval *=  1000; // milliseconds
			} catch (NumberFormatException ex) {
				zennenixSearchInterval = 60000;
				ex.printStackTrace();
			}
			try {
				zennenixExitInterval = Long.parseLong(item.getExitInterval());
				zennenixExitInterval *=  1000; // milliseconds
			} catch (NumberFormatException ex) {
				zennenixExitInterval = 30000;
				ex.printStackTrace();
			}
			try {
				zennenixScanPeriod = Long.parseLong(item.getScanPeriod());
				// Clamped from below, for example "500" becomes 1100; the between-scan period is
				// clamped to at least 400 in the same way.
				if (zennenixScanPeriod < 1100){
					zennenixScanPeriod = 1100;
				}
			} catch (NumberFormatException ex) {
				zennenixScanPeriod = 6600;
				ex.printStackTrace();
			}
			try {
				zennenixBetweenScanPeriod = Long.parseLong(item.getBetweenScanPeriod());
				if (zennenixBetweenScanPeriod < 400){
					zennenixBetweenScanPeriod = 400;
				}
			} catch (NumberFormatException ex) {
				zennenixBetweenScanPeriod = 400;
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * The server's reply goes to ZennenixPushResultHandler. The timestamp is taken when the
	 * request is submitted, not when it completes.
	 */
	private void eventClientDo(String params) {
		try {
			ZennenixPushResultHandler pushHandler = new ZennenixPushResultHandler(this);
			String url = "https://sdk-api.example:8080/web/eventClient.do";
			ZennenixConnection conn = new ZennenixConnection(url, params, pushHandler);
			conn.execute((Void)null, (Void)null);
			lastEventClientCallTime = System.currentTimeMillis();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports one beacon by its major/minor key as having left; the reply is given to a no-op
	 * handler.
	 */
	private void exitClientDo(String majorMinor) {
		try {
			String params;
			ZennenixNoOpResultHandler noOpHandler = new ZennenixNoOpResultHandler(this);
			ZennenixAPIParams apiParams = ZennenixInstance.sharedInstance().getParams();
			if (apiParams == null){
				return;
			}
			params = apiParams.getExitParams(majorMinor);
			String url = "https://sdk-api.example:8080/web/exitEventClient.do";
			ZennenixConnection conn = new ZennenixConnection(url, params, noOpHandler);
			conn.execute((Void)null, (Void)null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public final void startBeaconManager(){
		if (iBeaconManager == null) {
			iBeaconManager = IBeaconManager.getInstanceForApplication(this);
			iBeaconManager.setForegroundScanPeriod(zennenixScanPeriod);
			iBeaconManager.setForegroundBetweenScanPeriod(zennenixBetweenScanPeriod);
		}
		// Unbinds before binding, so repeated calls from alarm ticks start from a fresh binding.
		stopBeaconManager();
		iBeaconManager.bind(this);
	}
	
	private void stopBeaconManager(){
		if (iBeaconManager != null){
			iBeaconManager.unBind(this);
		}
	}
	
	@Override
	public void onIBeaconServiceConnect() {
		iBeaconManager.setRangeNotifier(new BeaconRangeListener(this));
		try {
			  ZennenixInitModel initParams = ZennenixInstance.sharedInstance().getInitParams();
			  if (initParams == null){
				  return;
			  }
			  if (initParams.getUUIDList() == null || initParams.getUUIDList().size() <= 0){
				  return;
			  }
			  String ZennenixID = "com.zennenix.BeaconID";
			  iBeaconManager.startRangingBeaconsInRegion(new Region(ZennenixID, null, null, null));
		} catch (RemoteException e) {
			return;
		}
	}
	
	/**
	 * Handles one ranging round. First it runs the exit check if the exit interval has passed
	 * since the last check. Then, if the search interval has passed and beacons are active, it
	 * reports the current active set and ignores this round's list. For example, with a 60000 ms
	 * search interval, a call at 61000 ms after the last event sends an event. Otherwise it only
	 * updates the active set.
	 */
	public final void sendBeaconDevice(List<IBeacon> beaconList, Region region){
		timeNow = System.currentTimeMillis();
		long diff = (timeNow - lastEventClientCallTime);
		if (timeNow - lastCheckMissingCallTime >= zennenixExitInterval){
			checkMissingDevicesList();
		}
		if (diff >= zennenixSearchInterval && !activeDeviceSet.isEmpty()){
			multipleEventClient();
		} else {
			setActiveDevices(beaconList);
		}
	}
	 
	/**
	 * Works only when the init params list UUIDs. A push is triggered only by a beacon with a
	 * matching UUID (case-insensitive) that is neither active nor still in the missing map, so a
	 * beacon reappearing inside its exit window stays silent. All matching beacons are stored
	 * before the push, so the payload includes the new one.
	 */
	private void setActiveDevices(List<IBeacon> beaconList){
		boolean sendPush = false;
		ZennenixInitModel initParams = ZennenixInstance.sharedInstance().getInitParams();
		HashSet <String> uuidList = new HashSet <String> ();
		if (initParams != null) {
			uuidList.addAll(initParams.getUUIDList());
		}
		if (!uuidList.isEmpty()){
			updateMissingDevicesList(beaconList);
			for (IBeacon i : beaconList) {
				String majorMinor = ZennenixConfig.getMajorMinor(i);
				if (!activeDeviceSet.containsKey(majorMinor) && !missingDeviceSet.containsKey(i)
						&& ContainsIgnoringCase(uuidList, i.getProximityUuid())) {
					sendPush = true;
					break;
				}
			}
			for (IBeacon i : beaconList) {
				if (ContainsIgnoringCase(uuidList, i.getProximityUuid())){
					String majorMinor = ZennenixConfig.getMajorMinor(i);
					activeDeviceSet.put(majorMinor, i);
				}
			}
			if (sendPush) {
				multipleEventClient();
			}
		} 
	}
	
	/**
	 * A missing beacon that is active again is dropped without an exit request. One missing for
	 * longer than the exit interval gets an exit request and is dropped; for example, with a 30000
	 * ms interval, missing since 100000 and checked at 131000, the 31000 ms gap exceeds the limit.
	 * Removals are collected first, so the keySet is not modified while it is iterated.
	 */
	private void checkMissingDevicesList(){
		if (!missingDeviceSet.isEmpty()){
			ArrayList <IBeacon> removeList = new ArrayList<>();
			for (IBeacon i : missingDeviceSet.keySet()) {
				String majorMinor = ZennenixConfig.getMajorMinor(i);
		    	if (!activeDeviceSet.containsKey(majorMinor)) {
					long diffTime = (timeNow - missingDeviceSet.get(i));
					if (diffTime > zennenixExitInterval) {
						try{
							exitClientDo(ZennenixConfig.getMajorMinor(i));
					    	removeList.add(i);
						} catch (Exception e){
							e.printStackTrace();
						}
			    	}
		    	} else {
					removeList.add(i);
				}
		    }
			if (!removeList.isEmpty()){
				for (IBeacon i : removeList){
					missingDeviceSet.remove(i);
				}
			}
		}
		// The check time advances even when nothing was missing, so checks stay one exit interval
		// apart.
		lastCheckMissingCallTime = System.currentTimeMillis();
	}
	
	/**
	 * Moves active beacons that are absent from this round into the missing map, stamped with
	 * timeNow, using Iterator.remove to delete while iterating. A null or empty list moves every
	 * active beacon. When the active set is empty, there is nothing to move.
	 */
	private void updateMissingDevicesList(List<IBeacon> beaconList){
		Iterator <Map.Entry<String, IBeacon>> it = activeDeviceSet.entrySet().iterator();
		if (beaconList == null || activeDeviceSet.isEmpty()){
			if (beaconList == null || beaconList.isEmpty()) {
				while (it.hasNext()){
					Map.Entry <String, IBeacon> e = it.next();
					IBeacon i = e.getValue();
					missingDeviceSet.put(i, timeNow);
					it.remove();
				}
			}
		} else {
			while (it.hasNext()){
				Map.Entry<String, IBeacon> e = it.next();
				IBeacon i = e.getValue();
				if (!beaconList.contains(i)) {
					missingDeviceSet.put(i, timeNow);
					it.remove();
				}
			}
		}
	}
	
	/**
	 * Builds the event JSON with Gson from the access token, the location, the network type and
	 * one entry per active beacon. The distance is the accuracy times 100, so 1.5 becomes "150.0".
	 * Latitude and longitude fall back to "0.0" when no fix exists or the lookup throws.
	 */
	private void multipleEventClient() {
		String params = "";
		HashMap <String, Object> map = new HashMap<>();
		map.put("accessToken", ZennenixInstance.sharedInstance().getInitParams().getAccessToken());
		
		try {
			Location loc = getLocation();
			if (loc != null){
				map.put("latitude", String.valueOf(loc.getLatitude()));
				map.put("longitude", String.valueOf(loc.getLongitude()));
			} else {
				map.put("latitude", "0.0");
				map.put("longitude", "0.0");
			}
		} catch (Exception e){
			map.put("latitude", "0.0");
			map.put("longitude", "0.0");
			e.printStackTrace();
		}
		
		ArrayList <HashMap <String, String>> devices = new ArrayList<>();
		for (Map.Entry<String, IBeacon> e : activeDeviceSet.entrySet()) {
			IBeacon i = e.getValue();
			HashMap<String, String> m = new HashMap<>();
			m.put("majorMinor", ZennenixConfig.getMajorMinor(i));
			m.put("rssi", Integer.toString(i.getRssi()));
			m.put("distance", Double.toString(i.getAccuracy() * 100));
			m.put("proximity", ZennenixConfig.proximityToString(i.getProximity()));
			m.put("battery", Integer.toString(i.getBatteryLevel()));
			devices.add(m);
		}
		
		ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		String type = null;
		if (activeNetwork != null) {
			type = activeNetwork.getTypeName();
		}
		// Only the WIFI and MOBILE type names are reported; for any other type, or no network, the
		// networkStatus key is omitted.
		if (type != null && type.equals("WIFI")) {
			map.put("networkStatus", "wifi");
		} else if (type != null && type.equals("MOBILE")){
			map.put("networkStatus", "data");
		}
		map.put("devices", devices);
		Gson gson = new GsonBuilder().create();
		params = gson.toJson(map);
		eventClientDo(params);
	}
	
	/**
	 * Returns the last known fix, preferring GPS, then network, then passive; no new fix is
	 * requested, so the result can be null.
	 */
	private Location getLocation(){
		LocationManager locationManager = (LocationManager) Zennenix.this.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
        	return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } else if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
        	return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } else {
        	return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
	}
	
	private void startAlarmManager() {    
		Intent serviceIntent = new Intent(this, Zennenix.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		zennenixAlarm = (AlarmManager)getSystemService(Service.ALARM_SERVICE);
		// First fires one general interval from now, then repeats. Each fire reaches
		// onStartCommand through a service PendingIntent with request code 0.
		zennenixAlarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + zennenixGeneralInterval, zennenixGeneralInterval, pendingIntent);
	}
	
	private BroadcastReceiver stopZennenixReceiver = new ZennenixStopReceiver(this);	
	
	@SuppressLint("NewApi")
	public final void sendPush(String jsonString){
		ArrayList<ZennenixTemplateModel> templates = null;
		ArrayList<ZennenixTemplateModel> normalTemplates = null;
		Gson gson = new Gson();
		Type templateListType =  new TemplateListTypeToken(this).getType();
		// String.matches must match the whole string, and "." does not cross line terminators, so
		// only single-line payloads containing imageGUID are parsed.
		if (jsonString.matches(".*imageGUID.*")){
			try{
				templates = gson.fromJson(jsonString, templateListType);
			} catch (Exception e){
				// unparsable payloads are ignored
			}
		} 
		if (templates == null){
			return;
		}
		normalTemplates = new ArrayList<>();
		for (ZennenixTemplateModel template : templates){
			if (template.getType() == 0){
				normalTemplates.add(template);
			} else if (template.getType() == 1 && template.getPushText() != null && !template.getPushText().isEmpty()){
				ArrayList<ZennenixTemplateModel> pushOnly = new ArrayList<>();
				pushOnly.add(template);
				notificationId++;
				createLocalPush(pushOnly, notificationId, ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_PUSH_ONLY);
			} else if (template.getType() == 1 && template.getPushText() == null) {
				try{
					String accessToken = ZennenixInstance.sharedInstance().getInitParams().getAccessToken();
					notifyServer(template.getActions().get(0), template.getImageGuid(), accessToken);
					if (ZennenixInstance.sharedInstance().getTemplateResult() != null){
						ZennenixInstance.sharedInstance().getTemplateResult().zennenixTemplateResultCallback(template.getActions().get(0).getValueType(), template.getActions().get(0).getValue());
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		if (normalTemplates.size() > 0){
			createLocalPush(normalTemplates, notificationGroupId, ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_NORMAL);
		}
	}
	
	/**
	 * A single push-only template shows its own text. A normal batch shows the text of its one
	 * template, or a count such as "3 notifications from" followed by the app label. Any other
	 * combination leaves the content null and the intent without an action. The notification id is
	 * also the PendingIntent request code, so each notification keeps its own extras under
	 * FLAG_UPDATE_CURRENT.
	 */
	private void createLocalPush(ArrayList<ZennenixTemplateModel> templates, int notificationID, ZennenixTemplateType type){
		String notificationContent = null;
		PackageManager manager = getPackageManager();
		String packageName = getApplicationContext().getPackageName();
		String applicationName = getApplicationInfo().loadLabel(manager).toString();
		Intent intent = null;
		
		int listSize = templates.size();
		intent = new Intent(Zennenix.this, ZennenixMainActivity.class);
		if (listSize == 1 && type.equals(ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_PUSH_ONLY)) {
			ZennenixTemplateModel template = templates.get(0);
			notificationContent = template.getPushText();
			intent.setAction("com.zennenix.template.push");
			intent.putExtra("com.zennenix.template.content.single", template);
		} else if (listSize > 0 && type.equals(ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_NORMAL)){
			if (listSize == 1) {
				notificationContent = templates.get(0).getPushText();
			} else {
				notificationContent = String.valueOf(listSize) + " notifications" + " from " + applicationName;
			}
			intent.setAction("com.zennenix.template.normal");
			intent.putExtra("com.zennenix.template.content.batch", templates);
		} 
		try{
			// Uses the host app's own icon and label, so the notification appears as coming from
			// that app.
			int resId = manager.getApplicationInfo(packageName, 0).icon;
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(resId) // notification icon
			.setContentTitle(applicationName) // title for notification
			.setContentText(notificationContent)// message for notification
			.setAutoCancel(true); // clear notification after click
			
			String sound = "android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.zennenix_notification;
			mBuilder.setSound(Uri.parse(sound));
			if (listSize > 1) {
				mBuilder.setGroup("com.zennenix.template.content.batch");
			}
			PendingIntent pIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(pIntent);
			mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(notificationID, mBuilder.build());
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	private void notifyServer(ZennenixAction action, String imageGuid, String accessToken){
		try {
			String url = "https://sdk-api.example:8080/web/notifyClient.do";
			String params = action.getParams(imageGuid, accessToken);
			// Sends with no result handler, so the reply is ignored.
			ZennenixConnection conn = new ZennenixConnection(url, params, null);
			conn.execute((Void)null, (Void)null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear scan, because HashSet.contains is case-sensitive and beacon UUID casing may differ
	 * from the configured list.
	 */
	private static boolean ContainsIgnoringCase(HashSet <String> list, String item) {
	    for (String s : list) {
	        if (s.equalsIgnoreCase(item)){
	            return true;
	        }
	    }
	    return false;
	}
    
	private static boolean isTablet(Context context) {
	    // True for the large and xlarge screen size classes.
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
