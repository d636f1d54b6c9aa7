/*
 * Runnable that asks the beacon service to schedule its scan stop through scheduleScanStop.
 */
package brarerex;

import com.zennenix.sdk.ibeacon.service.IBeaconService;

public final class StopScanTask implements Runnable {

    final IBeaconService service;

    public StopScanTask(final IBeaconService service) {
        this.service = service;
    }

    @Override
    public void run() {
        this.service.scheduleScanStop();
    }
}
