// Stand-in for Google Play services' GeofencingEvent (see LocationServices): read back from the
// intent that GeofencingApi sends.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String EXTRA_GEOFENCE_IDS = "com.google.android.gms.location.EXTRA_GEOFENCE_IDS";

    private final int transition;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        for (String id : intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS)) {
            triggeringGeofences.add(new Geofence(id));
        }
    }

    /**
     * Null when the intent carries no geofence transition.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        return intent.hasExtra(EXTRA_GEOFENCE_IDS) ? new GeofencingEvent(intent) : null;
    }

    public int getErrorCode() {
        return -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
