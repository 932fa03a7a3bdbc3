// Stand-in for Google Play services' LocationResult (see LocationServices): the fixes travel in an
// intent extra.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class LocationResult {
    private static final String EXTRA_LOCATIONS = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";
    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(new ArrayList<>(locations));
    }

    public static LocationResult extractResult(Intent intent) {
        ArrayList<Location> locations = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return locations == null ? null : new LocationResult(locations);
    }

    /**
     * This method is not in the Play services class; it stores the fixes under the key that
     * extractResult reads back.
     */
    void writeTo(Intent intent) {
        intent.putParcelableArrayListExtra(EXTRA_LOCATIONS, new ArrayList<>(locations));
    }

    public List<Location> getLocations() {
        return locations;
    }
}
