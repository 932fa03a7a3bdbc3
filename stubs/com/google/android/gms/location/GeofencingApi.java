// Stand-in for Google Play services' GeofencingApi (see LocationServices): keeps the circles with
// their PendingIntent and, on each GPS fix, sends the PendingIntent of a circle entered or left.
// Like Play services, it refuses a client that is not connected yet or an app without fine location.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeofencingApi {
    private final List<Fence> fences = new ArrayList<>();
    private LocationManager watched;

    private static class Fence {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        boolean inside;

        Fence(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        Context context = client.getContext();
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("ACCESS_FINE_LOCATION is required for geofencing");
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<Fence> added = new ArrayList<>();
        for (Geofence geofence : request.geofences) {
            fences.removeIf(fence -> fence.geofence.requestId.equals(geofence.requestId));
            added.add(new Fence(geofence, pendingIntent));
        }
        fences.addAll(added);
        if (watched != manager) {
            watched = manager;
            LocationListener listener = location -> check(context, fences, location);
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
        }
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Only an initial trigger equal to ENTER counts, tested against the last GPS fix; Play
        // services reads the trigger as bit flags.
        if (last != null && request.initialTrigger == GeofencingRequest.INITIAL_TRIGGER_ENTER) {
            check(context, added, last);
        }
        // Always reports success; Play services can fail, for example with
        // GEOFENCE_TOO_MANY_GEOFENCES above 100 fences per app.
        return new PendingResult<>(new Status(0, "SUCCESS"));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        fences.removeIf(fence -> requestIds.contains(fence.geofence.requestId));
        return new PendingResult<>(new Status(0, "SUCCESS"));
    }

    private void check(Context context, List<Fence> toCheck, Location location) {
        for (Fence fence : new ArrayList<>(toCheck)) {
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    fence.geofence.latitude, fence.geofence.longitude, distance);
            boolean inside = distance[0] <= fence.geofence.radius;
            // A fence starts outside, so the first fix inside sends ENTER even without the initial
            // trigger, which Play services would not do.
            if (inside == fence.inside) continue;
            fence.inside = inside;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if ((fence.geofence.transitionTypes & transition) == 0) continue;
            Intent fillIn = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS,
                            new ArrayList<>(Collections.singletonList(fence.geofence.requestId)));
            try {
                fence.pendingIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                fences.remove(fence);
            }
        }
    }
}
