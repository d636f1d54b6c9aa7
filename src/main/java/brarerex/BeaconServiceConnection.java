/*
 * When the beacon service binds, keeps a Messenger for it on the IBeaconManager and tells each
 * registered consumer not yet notified that the service is connected. Each notified consumer is
 * then marked, so a later bind skips it.
 */
package brarerex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.zennenix.sdk.ibeacon.IBeaconConsumer;
import com.zennenix.sdk.ibeacon.IBeaconManager;

public final class BeaconServiceConnection implements ServiceConnection {

    final IBeaconManager manager;

    public BeaconServiceConnection(final IBeaconManager manager) {
        this.manager = manager;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

        this.manager.serviceMessenger = new Messenger(service);
        // The put below only replaces the value of a key already present, so the key set being
        // iterated does not change.
        synchronized (this.manager.consumers) {
            for (final IBeaconConsumer consumer : this.manager.consumers
                    .keySet()) {
                final ConsumerState consumerState = this.manager.consumers
                        .get(consumer);
                if (consumerState.serviceConnected == false) {
                    consumer.onIBeaconServiceConnect();
                    consumerState.serviceConnected = true;
                    this.manager.consumers.put(consumer, consumerState);
                }
            }
        }
    }

    /**
     * Disconnection changes nothing: the messenger and every serviceConnected flag keep their
     * values.
     */
    @Override
    public void onServiceDisconnected(ComponentName className) {
    }
}
