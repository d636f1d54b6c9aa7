/*
 * Android calls this for each LE advertisement; it packs device, RSSI and raw record into a
 * ScanResultData and parses it on a new ScanResultProcessor AsyncTask, so onLeScan returns at
 * once.
 */
package brarerex;

import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;

import com.zennenix.sdk.ibeacon.service.IBeaconService;

public final class BleScanCallback implements LeScanCallback {

    final IBeaconService service;

    public BleScanCallback(final IBeaconService service) {
        this.service = service;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        (new ScanResultProcessor(this.service)).execute(new ScanResultData(this.service, device, rssi,
                scanRecord));
    }
}
