/*
 * Per-consumer flags held by IBeaconManager. Both start false, and serviceConnected turns true
 * once the consumer is told the service connected.
 */
package brarerex;

import com.zennenix.sdk.ibeacon.IBeaconManager;

public final class ConsumerState {
    public boolean serviceConnected;
    public boolean pending;
    final IBeaconManager manager;

    public ConsumerState(final IBeaconManager manager) {
        this.manager = manager;
        this.serviceConnected = false;
        this.pending = false;
    }
}
