/*
 * Reports whether location is usable by asking the system LocationManager about its providers;
 * isLocationEnabled returns true only when both the GPS and the network provider are enabled.
 */
package org.fendarel.iroadx;

import android.content.Context;
import android.location.LocationManager;

/**
 * Helper class to check GPS and location service availability on device.
 */
public abstract class LocationProviders {
    public static boolean isLocationEnabled (Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return (gps_enabled && network_enabled);
    }
}
