// Stand-in for Google Play services' SettingsClient (see LocationServices): succeeds when the GPS
// provider is on, else fails with a ResolvableApiException.
package com.google.android.gms.location;

import android.app.Activity;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final Activity activity;

    SettingsClient(Activity activity) {
        this.activity = activity;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (new LocationSettingsStates(activity).isGpsUsable()) {
            return new Task<>(new LocationSettingsResponse(), null);
        }
        return new Task<>(null, new ResolvableApiException("Location settings are not satisfied"));
    }
}
