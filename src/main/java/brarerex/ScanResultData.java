/*
 * Mutable holder for one LE scan callback's device, RSSI and raw scan record; it is the single
 * parameter handed to ScanResultProcessor.
 */
package brarerex;

import android.bluetooth.BluetoothDevice;

import com.zennenix.sdk.ibeacon.service.IBeaconService;

public final class ScanResultData {

    public BluetoothDevice device;
    public int rssi;
    public byte[] scanRecord;
    final IBeaconService service;

    public ScanResultData(final IBeaconService service, BluetoothDevice device, int rssi,
                   byte[] scanRecord) {
        this.service = service;
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
}
