/*
 * Runs beacon-service commands sent as messages. The code in what picks an action: start or stop
 * ranging (2, 3), start or stop monitoring (4, 5), or only apply the scan periods from the
 * StartRMData in obj (6). Codes 2 to 6 all end by applying those periods, and other codes go to
 * the base Handler. The service is held weakly, so messages that arrive after it is collected are
 * dropped.
 */
package brarerex;

import android.os.Handler;
import android.os.Message;

import com.zennenix.sdk.ibeacon.service.IBeaconService;
import com.zennenix.sdk.ibeacon.service.StartRMData;

import java.lang.ref.WeakReference;

public final class IBeaconServiceHandler extends Handler {

    /**
     * A weak reference, so queued messages do not keep the service object alive.
     */
    private final WeakReference<IBeaconService> serviceRef;

    public IBeaconServiceHandler(IBeaconService service) {
        this.serviceRef = new WeakReference<IBeaconService>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        final IBeaconService service = this.serviceRef.get();
        // The cast runs for every code, including codes sent to the default branch, so obj must be
        // a StartRMData or null.
        final StartRMData rmData = (StartRMData) msg.obj;
        if (service != null) {
            switch (msg.what) {
                case 2:
                    service.startRangingBeaconsInRegion(rmData.getRegionData(),
                            new com.zennenix.sdk.ibeacon.service.Callback(rmData.getCallbackPackageName()));
                    service.setScanPeriods(rmData.getScanPeriod(),
                            rmData.getBetweenScanPeriod());
                    break;
                case 3:
                    service.stopRangingBeaconsInRegion(rmData.getRegionData());
                    service.setScanPeriods(rmData.getScanPeriod(),
                            rmData.getBetweenScanPeriod());

                    break;
                case 4:
                    service.startMonitoringBeaconsInRegion(
                            rmData.getRegionData(), new com.zennenix.sdk.ibeacon.service.Callback(
                                    rmData.getCallbackPackageName()));
                    service.setScanPeriods(rmData.getScanPeriod(),
                            rmData.getBetweenScanPeriod());

                    break;
                case 5:
                    service.stopMonitoringBeaconsInRegion(rmData
                            .getRegionData());
                    service.setScanPeriods(rmData.getScanPeriod(),
                            rmData.getBetweenScanPeriod());
                    break;
                case 6:
                    service.setScanPeriods(rmData.getScanPeriod(),
                            rmData.getBetweenScanPeriod());
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
