/*
 * Acts only when the BROADCAST_STOP_ZENNENIX extra is true; a false or missing extra does nothing.
 * It rebuilds the service PendingIntent, cancels its alarm, then stops the service.
 */
package brarerex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennenix.sdk.classes.Zennenix;

/**
 * Stops the Zennenix service and its repeating alarm when asked by broadcast.
 */
public final class ZennenixStopReceiver extends BroadcastReceiver {
    final Zennenix zennenix;

    public ZennenixStopReceiver(final Zennenix zennenix) {
        super();
        this.zennenix = zennenix;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        final boolean isBeaconServiceStop = intent.getBooleanExtra(
                "BROADCAST_STOP_ZENNENIX", false);

        if (isBeaconServiceStop) {
            final Intent zennenixIntent = new Intent(context, Zennenix.class);
            // cancel only removes alarms whose PendingIntent matches this one, so the Intent's
            // target and request code 0 must agree with the code that set the alarm.
            final PendingIntent pintent = PendingIntent.getService(context, 0,
                    zennenixIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            this.zennenix.zennenixAlarm = (AlarmManager) this.zennenix
                    .getSystemService(Context.ALARM_SERVICE);
            this.zennenix.zennenixAlarm.cancel(pintent);
            this.zennenix.stopSelf();
        }
    }
}
