/*
 * Feeds Bluetooth adapter broadcasts to a BluetoothCrashResolver. Discovery start and finish move
 * an ongoing recovery forward. State changes record when the adapter went off and began turning
 * on, and an off-to-on cycle that is too short is reported as a crash.
 */
package brarerex;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennenix.sdk.bluetooth.BluetoothCrashResolver;

import java.util.Date;

public final class BluetoothStateReceiver extends  BroadcastReceiver {
    final BluetoothCrashResolver resolver;

    public BluetoothStateReceiver(final BluetoothCrashResolver resolver) {
        super();
        this.resolver = resolver;
    }

    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Discovery events matter only while a recovery is in progress; otherwise they are
        // ignored.
        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            if (this.resolver.recoveryInProgress) {
                this.resolver.finishRecovery();
            }
        }
        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
            if (this.resolver.recoveryInProgress) {
                this.resolver.discoveryStartConfirmed = true;
            }
        }
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // Integer.MIN_VALUE is the fallback when the extra is missing, and the first case
            // ignores that broadcast.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    Integer.MIN_VALUE);
            switch (state) {
            case Integer.MIN_VALUE:
                break;
            case BluetoothAdapter.STATE_OFF:
                this.resolver.lastBluetoothOffTime = (new Date())
                        .getTime();
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                this.resolver.lastBluetoothTurningOnTime = (new Date())
                        .getTime();
                break;
            case BluetoothAdapter.STATE_ON:
                // Millisecond gap between the two stored times; e.g. off at 10000 and turning on
                // at 10400 gives 400, under 600, so crashDetected runs, while a gap of 1000 does
                // nothing.
                final long timeFromOffToOnIntent = this.resolver.lastBluetoothTurningOnTime
                        - this.resolver.lastBluetoothOffTime;
                if (timeFromOffToOnIntent < 600) {
                    this.resolver.crashDetected();
                }
                break;
            }
        }

    }
}
