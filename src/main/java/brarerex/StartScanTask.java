/*
 * Runnable that starts an LE scan by calling scanLeDevice(true) on the beacon service.
 */
package brarerex;

import com.zennenix.sdk.ibeacon.service.IBeaconService;

public final class StartScanTask implements Runnable {
    final IBeaconService service;

    public StartScanTask(final IBeaconService service) {
        this.service = service;
    }

    @Override
    public void run() {
        this.service.scanLeDevice(true);
    }
}
