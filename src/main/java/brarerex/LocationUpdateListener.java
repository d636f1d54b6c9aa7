/*
 * LocationListener that only passes each new fix to LocationUtil.setLocation. Status, enable and
 * disable events are ignored, so this listener never clears the stored location when a provider is
 * turned off.
 */
package brarerex;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.zennenix.sdk.util.LocationUtil;

public final class LocationUpdateListener implements LocationListener {

    final LocationUtil util;

    public LocationUpdateListener(final LocationUtil util) {
        this.util = util;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.util.setLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
