/*
 * AsyncTask that handles one scan result in the background. It decodes the scan record into an
 * IBeacon and passes it to the service when decoding succeeds. It then reports the device to the
 * service's BluetoothCrashResolver in every case. Only params[0] is read.
 */
package brarerex;

import android.os.AsyncTask;

import com.zennenix.sdk.ibeacon.IBeacon;
import com.zennenix.sdk.ibeacon.service.IBeaconService;

public final class ScanResultProcessor extends AsyncTask<ScanResultData, Void, Void> {

    final IBeaconService service;

    ScanResultProcessor(final IBeaconService service) {
        this.service = service;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(final ScanResultData... params) {
        return processScanResults(params);
    }

    private Void processScanResults(final ScanResultData... params) {

        final ScanResultData scanData = params[0];
        final IBeacon iBeacon = IBeacon.fromScanData(scanData.scanRecord,
                scanData.rssi, scanData.device);
        // Records that give no IBeacon are not passed on, but the device is still reported below.
        if (iBeacon != null) {
            this.service.processIBeaconFromScan(iBeacon);
        }
        this.service.bluetoothCrashResolver.notifyScannedDevice(
                scanData.device, this.service.getLeScanCallback());
        return null;
    }

    @Override
    protected void onProgressUpdate(final Void... values) {

    }

    @Override
    protected void onPostExecute(final Void result) {

    }
}
