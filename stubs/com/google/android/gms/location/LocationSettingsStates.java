// Stand-in for Google Play services' LocationSettingsStates (see LocationServices): read from the
// device's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

public class LocationSettingsStates {
    private final boolean gpsPresent;
    private final boolean gpsUsable;

    LocationSettingsStates(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gpsPresent = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        // Only GPS is read; network and BLE states are not offered here.
        gpsUsable = gpsPresent && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isGpsPresent() {
        return gpsPresent;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }
}
