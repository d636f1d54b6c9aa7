package brarerex;

import com.zennenix.sdk.ibeacon.client.RangedIBeacon;

/**
 * One RSSI sample of a ranged beacon; samples order by rssi, and timestamp plays no part in ordering.
 */
public final class BeaconRangeEntry implements Comparable {

    public Integer rssi;
    public long timestamp;
    final RangedIBeacon beacon;

    public BeaconRangeEntry(final RangedIBeacon beacon) {
        this.beacon = beacon;
    }

    private int compareKeys(final BeaconRangeEntry rhs) {
        // Both keys must be non-null, and comparing with another type throws ClassCastException.
        return rssi.compareTo(rhs.rssi);
    }

    @Override
    public int compareTo(Object anotherBR) {
        return compareKeys((BeaconRangeEntry) anotherBR);
    }
}
