/*
 * Runnable that gives an IBeaconDataNotifier two null arguments and a DataProviderException asking
 * for an upgrade, so the notifier gets an error and never any data.
 */
package brarerex;

import com.zennenix.sdk.ibeacon.IBeaconDataNotifier;
import com.zennenix.sdk.ibeacon.client.DataProviderException;
import com.zennenix.sdk.ibeacon.client.NullIBeaconDataFactory;

public final class NullBeaconDataNotifyTask  implements Runnable {

    final NullIBeaconDataFactory factory;
    private final IBeaconDataNotifier notifier;

    public NullBeaconDataNotifyTask(final NullIBeaconDataFactory factory, final IBeaconDataNotifier notifier) {
        this.factory = factory;
        this.notifier = notifier;
    }

    @Override
    public void run() {
        this.notifier.iBeaconDataUpdate(null, null, new DataProviderException(
                "Please upgrade to the Pro version of the Android iBeacon Library."));

    }
}
