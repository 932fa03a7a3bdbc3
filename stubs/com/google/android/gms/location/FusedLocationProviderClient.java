// Stand-in for Google Play services' fused location client (see LocationServices): delivers the
// GPS provider's fixes as LocationResults, to a PendingIntent or a LocationCallback.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final LocationManager locationManager;
    private final Map<Object, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns nothing, where Play services returns a Task.
     */
    public void requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        request(pendingIntent, location -> {
            Intent fillIn = new Intent();
            LocationResult.create(Collections.singletonList(location)).writeTo(fillIn);
            try {
                pendingIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                removeLocationUpdates(pendingIntent);
            }
        }, Looper.getMainLooper());
    }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        request(callback, location -> callback.onLocationResult(
                LocationResult.create(Collections.singletonList(location))), looper);
    }

    public void removeLocationUpdates(PendingIntent pendingIntent) {
        remove(pendingIntent);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        remove(callback);
    }

    private void request(Object key, LocationListener listener, Looper looper) {
        remove(key);
        listeners.put(key, listener);
        // Always the GPS provider with no time or distance limit, whatever the LocationRequest
        // sets; each fix arrives as its own one-location result.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener,
                looper != null ? looper : Looper.getMainLooper());
    }

    private void remove(Object key) {
        LocationListener listener = listeners.remove(key);
        if (listener != null) locationManager.removeUpdates(listener);
    }
}
