package brarerex;

import com.zennenix.sdk.ibeacon.IBeaconManager;

/**
 * Per-consumer connection flags; both start false.
 */
public final class ConsumerState {
    public boolean serviceConnected;
    public boolean pending;
    final IBeaconManager manager;

    private ConsumerState(final IBeaconManager manager) {
        this.manager = manager;
        this.serviceConnected = false;
        this.pending = false;
    }

    /**
     * The byte argument is ignored; this delegates to the private constructor.
     */
    public ConsumerState(final IBeaconManager manager, final byte flag) {
        this(manager);
    }
}
