/*
 * Starts and stops Android location updates for a listener the caller supplies, at one of three
 * LocationMode rates, once fine or coarse location permission is confirmed. requestLocation caches
 * the network provider's last known fix in a static field that getLastLocation returns. It then
 * replaces the listener's registrations with ones for the chosen rate, and stopLocationUpdates
 * removes them.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

public class LocationHelper {

    /**
     * Shared by all callers. It is null until requestLocation runs with a permission granted, and
     * it is also null when the network provider has no fix.
     */
    private static Location lastLocation;

    public static void requestLocation(Context context, LocationMode mode, LocationListener listener) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Without either permission nothing happens: no fix is cached, no updates start, and the
        // listener keeps any earlier registrations.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // Removing first means a repeated call switches the listener's rate instead of stacking
        // registrations at several rates.
        locationManager.removeUpdates(listener);

        if (mode == LocationMode.MODE_VERY_FREQUENT) {
            requestVeryFrequentUpdates(context, locationManager, listener);
        } else if (mode == LocationMode.MODE_FREQUENT) {
            requestFrequentUpdates(context, locationManager, listener);
        } else {
            // Normal mode asks for updates at most once every 30 minutes (30 * 60 * 1000 =
            // 1,800,000 ms) and 200 m of movement, from the network and passive providers only.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30 * 60 * 1000, 200, listener);
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 30 * 60 * 1000, 200, listener);

        }


    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when GPS or network is enabled; the passive provider alone does not count.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private static void requestVeryFrequentUpdates(Context context, LocationManager locationManager, LocationListener listener) {
        for (String providerName : locationManager.getAllProviders()) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Every provider the device lists is registered, with updates at most every 10 s and
            // 20 m.
            locationManager.requestLocationUpdates(providerName, 10000, 20, listener);
        }
    }

    private static void requestFrequentUpdates(Context context, LocationManager locationManager, LocationListener listener) {
        for (String providerName : locationManager.getAllProviders()) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Every listed provider is registered, with updates at most every 60 s and 200 m.
            locationManager.requestLocationUpdates(providerName, 60000, 200, listener);
        }
    }


    public static void stopLocationUpdates(Context context, LocationListener listener) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(listener);
    }

    /**
     * The last GPS fix, or null without the fine location permission, which GPS needs; a coarse
     * grant alone does not cover it.
     */
    public static Location getLastGpsFix(Context context, LocationManager locationManager) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
    }

    public static Location getLastLocation() {
        return lastLocation;
    }
}
