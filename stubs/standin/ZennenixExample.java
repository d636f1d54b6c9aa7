package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.zennenix.sdk.activity.ZennenixMainActivity;
import com.zennenix.sdk.classes.Zennenix;
import com.zennenix.sdk.classes.ZennenixInstance;
import com.zennenix.sdk.ibeacon.service.IBeaconService;
import com.zennenix.sdk.models.ZennenixTemplateModel;

import java.time.Duration;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example start: plays the host app's part (and the phone's: Bluetooth, the bound service, the
 * beacons) around the SDK under Robolectric, against the stand-in server. Not a test; run it with
 * mvn -q test -Dtest=ZennenixExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ZennenixExample {
    public static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    @Test
    public void run() throws Exception {
        startZennenix("demo-app-key");
        advertise(UUID, 1, 1, -60);
        advertise(UUID, 1, 2, -75);
        scanCycle();

        System.out.println("\n== Requests the server got");
        for (String[] request : ZennenixServer.requests()) {
            System.out.println(request[0] + " " + request[1]);
        }
        System.out.println("\n== Notifications posted");
        Notification tapped = null;
        for (Notification n : notifications()) {
            System.out.println(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> "
                    + shadowOf(n.contentIntent).getSavedIntent().getAction());
            if ("com.zennenix.template.normal".equals(shadowOf(n.contentIntent).getSavedIntent().getAction())) {
                tapped = n;
            }
        }
        System.out.println("\n== Tapping the notification");
        ZennenixMainActivity activity = open(tapped).get();
        for (ZennenixTemplateModel page : activity.getTemplates()) {
            System.out.println("page " + page.getImageGuid() + " (" + page.getPushText() + ", image "
                    + page.getTemplateImage() + ")");
        }
    }

    /** Starts the stand-in server, switches Bluetooth on and starts the service as a host app does. */
    public static ServiceController<Zennenix> startZennenix(String appKey) throws Exception {
        ZennenixServer.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        handBeaconBinder();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, Zennenix.class).putExtra(ZennenixInstance.EXTRA_APP_KEY, appKey);
        ServiceController<Zennenix> service = Robolectric.buildService(Zennenix.class, intent).create().startCommand(0, 1);
        settle();
        return service;
    }

    /** Hands the beacon service's binder to the bind, as a phone does and Robolectric doesn't. */
    public static void handBeaconBinder() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IBeaconService.class),
                Robolectric.buildService(IBeaconService.class).create().get().onBind(new Intent()));
    }

    /** Plays one iBeacon advertisement through every LE scan callback the SDK registered. */
    public static void advertise(String uuid, int major, int minor, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String address = String.format("AA:BB:CC:DD:%02X:%02X", major & 0xff, minor & 0xff);
        for (LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(adapter.getRemoteDevice(address), rssi, iBeaconRecord(uuid, major, minor, -59));
        }
    }

    /** An advertisement: the flags structure, then Apple's 0x02 0x15 iBeacon frame. */
    public static byte[] iBeaconRecord(String uuid, int major, int minor, int txPower) {
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) txPower;
        return record;
    }

    /** Moves the main looper through one scan and the pause after it, and lets the work it starts finish. */
    public static void scanCycle() throws Exception {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        settle();
    }

    /** Waits for the AsyncTasks queued so far, then runs what they handed to the main thread, until both are still. */
    public static void settle() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get();
            if (main.isIdle()) {
                return;
            }
            main.idle();
        }
    }

    public static java.util.List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps a notification: starts the activity with its content intent. */
    public static ActivityController<ZennenixMainActivity> open(Notification notification) throws Exception {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<ZennenixMainActivity> controller = Robolectric.buildActivity(ZennenixMainActivity.class, intent).setup();
        settle();
        return controller;
    }
}
