// Stand-in for Google Play services' SettingsApi (see LocationServices): satisfied when the GPS
// provider is on.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
    /**
     * Unlike Play services, this stub ignores the request; only whether GPS is usable decides the
     * status.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationSettingsStates states = new LocationSettingsStates(client.getContext());
        Status status = states.isGpsUsable()
                ? new Status(LocationSettingsStatusCodes.SUCCESS, "SUCCESS")
                : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "RESOLUTION_REQUIRED");
        return new PendingResult<>(new LocationSettingsResult(status, states));
    }
}
