package brarerex;

import com.zennenix.sdk.ibeacon.client.RangedIBeacon;

/**
 * Orders ranged beacons by sortKey; timestamp plays no part in ordering.
 */
public final class BeaconRangeEntry implements Comparable {

    public Integer sortKey;
    public long timestamp;
    final RangedIBeacon beacon;

    public BeaconRangeEntry(final RangedIBeacon beacon) {
        this.beacon = beacon;
    }

    private int compareKeys(final BeaconRangeEntry rhs) {
        // Both keys must be non-null, and comparing with another type throws ClassCastException.
        return sortKey.compareTo(rhs.sortKey);
    }

    @Override
    public int compareTo(Object anotherBR) {
        return compareKeys((BeaconRangeEntry) anotherBR);
    }
}
