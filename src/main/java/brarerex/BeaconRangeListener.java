/*
 * Ranging callback that passes each batch of ranged beacons, with its region, straight to the
 * Zennenix service given at construction, without filtering or storing them.
 */
package brarerex;

import com.zennenix.sdk.classes.Zennenix;
import com.zennenix.sdk.ibeacon.IBeacon;
import com.zennenix.sdk.ibeacon.RangeNotifier;
import com.zennenix.sdk.ibeacon.Region;

import java.util.Collection;
import java.util.List;

/**
 * Forwards each ranging result for a region to the Zennenix service.
 */
public final class BeaconRangeListener implements RangeNotifier {

    final Zennenix zennenix;

    public BeaconRangeListener(final Zennenix zennenix) {
        this.zennenix = zennenix;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons,
                                        Region region) {
        // The raw List cast needs the incoming collection to be a List; any other Collection type
        // would throw ClassCastException.
        this.zennenix
                .sendBeaconDevice((List) iBeacons,
                        region);
    }

}
